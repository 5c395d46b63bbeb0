package base.util;

import com.google.common.base.CharMatcher;

import java.util.Optional;

public class PhoneParser {

    /** With optional country code. */
    public static Optional<PhoneParts> parsePhone(String phone) {
        return parsePhone(phone, false);
    }

    /** Country and operator codes are required. */
    public static Optional<PhoneParts> parseCompletePhone(String phone) {
        return parsePhone(phone, true);
    }

    /** Country can be empty. Operator code and number are not empty. */
    private static Optional<PhoneParts> parsePhone(String p, boolean complete) {
        // non-digits are dropped, leading 8 of 11-digit phones means +7
        p = CharMatcher.DIGIT.retainFrom(p);
        int len = p.length();

        String country = "";
        String operator = "";
        String number = "";
        // len is still 11 after the replacement, so the next check sees the 7.
        if (len == 11 && p.charAt(0) == '8') {
            p = '7' + p.substring(1);
        }
        if (len == 11 && p.charAt(0) == '7') {
            country = p.substring(0, 1);
            operator = p.substring(1, 4);
            number = p.substring(4);
        } else if (len == 12) {
            // 12-digit numbers with other prefixes stay unparsed and give empty.
            if (p.startsWith("375")) {
                country = p.substring(0, 3);
                operator = p.substring(3, 5);
                number = p.substring(5);
            } else if (p.startsWith("38")) {
                country = p.substring(0, 2);
                operator = p.substring(2, 5);
                number = p.substring(5);
            }
        } else if (!complete && len == 10) {
            operator = p.substring(0, 3);
            number = p.substring(3);
            // numbers without leading 0 are assumed to be +7
            if (!operator.startsWith("0"))
                country = "7";
        } else if (!complete && len == 9) {
            operator = p.substring(0, 2);
            number = p.substring(2);
        }

        if (number.isEmpty() || operator.isEmpty())
            return Optional.empty();

        return Optional.of(new PhoneParts(country, operator, number));
    }

    /** Checks for Sms submit compatible phone number. */
    public static boolean isInvalidForSms(String p) {
        // Country-less parses fail the SMS check.
        Optional<PhoneParts> phoneParts = parsePhone(p, false);
        return !phoneParts.isPresent() || !phoneParts.get().completelyFilled();
    }
}
