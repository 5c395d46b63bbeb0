/*
 * Converts field values to strings and back according to a FieldType. encode turns null into an
 * empty string and dates into formatted datetime text. decode parses text back per type, with
 * integers falling back to 0 and any type not covered by the switch leaving null.
 */
package util;

import common.db.schema.FieldType;

import java.math.BigDecimal;
import java.util.Date;

import util.datetime.DateFormat;
import util.datetime.DateUtil;

public class ValueConverter {

    public static String encode(Object value) {
        String result;

        if (value == null) {

            result = "";

        } else if (value instanceof String) {

            result = (String) value;

        } else if (value instanceof Date) {

            result = encodeDate((Date) value);

        } else {

            result = String.valueOf(value);

        }

        return result;
    }

    public static Object decode(String value, FieldType fieldType) {
        Object result = null;

        switch (fieldType) {
            case STRING:
            case TEXT:
                result = value;
                break;
            case BOOLEAN:
                // Only the exact text "Y" or "true" gives true, so "TRUE", any other text or null
                // all give false.
                result = "Y".equals(value) || "true".equals(value);
                break;
            case INTEGER:
            case REFERENCE:
            case ID:
                result = decodeInt(value);
                break;
            case CURRENCY:
                result = decodeCurrency(value);
                break;
            case DATE:
            case DATETIME:
                result = decodeDate(value);
                break;
        }

        return result;
    }

    private static Date decodeDate(String value) {
        return DateUtil.getDateFromString(value);
    }

    public static int decodeInt(String value) {
        int result;

        try {
            // Text such as "12a", or a null value, raises NumberFormatException and decodes to 0,
            // the same result as the text "0".
            result = Integer.parseInt(value);
        } catch (NumberFormatException ignore) {
            result = 0;
        }

        return result;
    }

    public static BigDecimal decodeCurrency(String value) {
        return Curr.parseCurrencyString(value);
    }

    public static String encodeDate(Date value) {
        return DateFormat.formatDatetime(value);
    }

}
