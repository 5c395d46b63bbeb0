/*
 * Holds a phone number split into country, operator and number strings; sms() joins them without
 * separators, and completelyFilled() requires all three to be non-empty.
 */
package base.util;

public class PhoneParts {
    public final String country, operator, number;

    public PhoneParts(String country, String operator, String number) {
        this.country = country;
        this.operator = operator;
        this.number = number;
    }

    public String sms() {
        return String.format("%s%s%s", country, operator, number);
    }

    public boolean completelyFilled() {
        return !country.isEmpty() && !operator.isEmpty() && !number.isEmpty();
    }
}
