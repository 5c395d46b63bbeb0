package base.util;

import bl.UserSettings;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Optional;

import javax.swing.text.JTextComponent;

/**
 * Phone auto formatter,
 * Usage: PhoneFormatter.install(control).
 *
 * -- formats the entered number to the pattern after focus loss, unless it is already formatted
 */
public class PhoneFormatter {
    /**
     * C is replaced by the country code, M by the operator code, X by number digits from the
     * right.
     */
    public static final String DEFAULT_FORMAT = "+C (M) XXX-XX-XX";
    public static final String COUNTRY_CODE = "C"; // 1-3 digits
    public static final String MOBILE_OP_CODE = "M"; // operator or city code
    public static final char NUMBER_DIGIT = 'X';

    /** Installs with default format +C (M) XXX-XX-XX. */
    public static void install(JTextComponent control) {
        install(control, DEFAULT_FORMAT);
    }

    /** Install pattern. Pattern must not necessarily begin with '+' or have free space before numbers. */
    public static void install(JTextComponent phoneField, String format) {
        // The setting is read once at install time; changing it later does not affect installed
        // fields.
        if (UserSettings.self().getBoolean("disable_phone_auto_format"))
            return;
        // format after focus-out
        phoneField.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e){
                String text = phoneField.getText();
                // Any parenthesis or dash counts as formatted, so partly typed "123-45" is left
                // alone.
                if (text.contains("(") || text.contains("-"))
                    return; // already formatted
                // Unparseable input is kept as typed.
                phoneField.setText(formatPhone(text, format).orElse(text));
            }
        });
    }

    /** Format phone number with the part of the given pattern that follows the country code. */
    public static Optional<String> formatPhoneNoCountryCode(String phone, String pattern) {
        // With no C, or C at the very end, the whole pattern is used.
        int cc = pattern.lastIndexOf(COUNTRY_CODE);
        if (cc == -1 || cc == pattern.length() - 1)
            return formatPhone(phone, pattern);

        return formatPhone(phone, pattern.substring(cc + 1).trim());
    }

    /** Default pattern is +C (M) XXX-XX-XX.
     * Non-digits are filtered. */
    public static Optional<String> formatPhone(String phone) {
        return PhoneParser.parsePhone(phone).flatMap(p -> formatParts(p, DEFAULT_FORMAT));
    }

    /** Pattern format example is +C (MMM) XXX-XX-XX.
     *
     * Pattern may contain country code C (for +7 e.g.); if the phone has
     * no country code, the country part of the pattern is removed.
     *
     * Operator code/city code is M.
     */
    public static Optional<String> formatPhone(String phone, String pattern) {
        return PhoneParser.parsePhone(phone).flatMap(p -> formatParts(p, pattern));
    }

    private static Optional<String> formatParts(PhoneParts p,
            String pattern) {
        // Everything before the first X is the country/operator part, the rest is the number part.
        int numberPlace = pattern.indexOf(NUMBER_DIGIT);
        if (numberPlace < 0)
            return Optional.empty();

        String countryOperatorPattern = pattern.substring(0, numberPlace);
        String numberPattern = pattern.substring(numberPlace);
        Optional<String> countryOperatorPart = formatCountryOperatorPart(p, countryOperatorPattern);
        Optional<String> numberPart = formatNumberPart(p.number, numberPattern);

        return countryOperatorPart.flatMap(co -> numberPart.map(number -> co + number));
    }

    private static Optional<String> formatNumberPart(String number, String numberPattern) {
        if (number.isEmpty()) {
            return Optional.empty();
        }

        StringBuilder result = new StringBuilder();
        char[] n = number.toCharArray();
        char[] p = numberPattern.toCharArray();

        // Digits fill X slots from the right; extra slots are dropped and extra digits are lost,
        // e.g. "12345" in "XXX-XX-XX" gives "1-23-45".
        int np = n.length - 1;
        for (int pi = p.length - 1; pi >= 0; pi--) {
            char pp = p[pi];
            if (pp == NUMBER_DIGIT) {
                if (np >= 0) {
                    result.insert(0, n[np]);
                    np--;
                }
            } else {
                // Separators are kept even where their X slots stay empty.
                result.insert(0, pp);
            }
        }

        return Optional.of(result.toString());
    }

    /** Pattern without number digits like +C (M). */
    public static Optional<String> formatCountryOperatorPart(PhoneParts p, String pattern) {
        // multiple C and M are replaced with single
        String result = pattern
                .replaceAll("C{2,}", "C")
                .replaceAll("M{2,}", "M");
        if (pattern.contains(COUNTRY_CODE)) {
            if (p.country.isEmpty()) {
                // Drops "+", one char before C and a trailing dash, e.g. "+C (M) " becomes "(M)".
                result = result.replaceAll("\\+?.?C-?", "").trim();
            } else {
                result = result.replace(COUNTRY_CODE, p.country);
            }
        }
        if (pattern.contains(MOBILE_OP_CODE)) {
            if (p.operator.isEmpty())
                return Optional.empty(); // operator part is required
            result = result.replace(MOBILE_OP_CODE, p.operator);
        }
        return Optional.of(result);
    }

    public static void main(String[] args) {
        PhoneParts n1 = new PhoneParts("7", "916", "1112233");
        PhoneParts n2 = new PhoneParts("7", "499", "4445566");
        PhoneParts n3 = new PhoneParts("134", "555", "12345");
        System.out.println(formatParts(n1, "+C (MMM) XXX-XX-XX"));
        System.out.println(formatParts(n2, "+CC (MMM) XXX-XX-XX"));
        System.out.println(formatParts(n3, "+CC (MMM) XXX-XX-XX"));
    }
}
