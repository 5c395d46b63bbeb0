/*
 * Null-tolerant comparison and small conversion helpers, all static. The two comparison families
 * differ. equal normalises Byte, Short and HasId values first and treats null like integer zero.
 * equalValues compares raw values and treats null like a zero BigDecimal, an empty string or
 * false. The other methods turn strings and numbers into Optional or int results, pick fallbacks
 * and build random identifiers.
 */
package util;

import com.google.common.base.CharMatcher;

import common.base.HasId;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import util.datetime.DateUtil;

public class Util {

    /**
     * Both sides are normalised first, so equal(null, (byte) 0) is true because the byte becomes
     * Integer 0. BigDecimals 1.0 and 1.00 match through compareTo, although equals would reject
     * their different scales. Dates are excluded from the plain equals branch and match only when
     * DateUtil.delta reports zero. Long is not widened, so Integer 1 and Long 1 are not equal.
     */
    public static boolean equal(Object left, Object right) {
        Object l = expandToInt(left);
        Object r = expandToInt(right);

        return (l == null && r == null)
                || (l instanceof Date && r instanceof Date && DateUtil.delta((Date) l, (Date) r) == 0)
                || (l instanceof BigDecimal && r instanceof BigDecimal && ((BigDecimal) l).compareTo((BigDecimal) r) == 0)
                || (l != null && !(l instanceof Date) && l.equals(r))
                || (l instanceof Integer && r instanceof Integer && ((Integer) l).intValue() == ((Integer) r).intValue())
                || (l == null && r instanceof Integer && ((Integer) r).intValue() == 0)
                || (r == null && l instanceof Integer && ((Integer) l).intValue() == 0);
    }

    /**
     * An object implementing HasId is replaced by its id, so two entities with the same id compare
     * as equal.
     */
    private static Object expandToInt(Object value) {
        return (value instanceof Byte)
                ? (Integer) (int) (Byte) value
                : (value instanceof Short)
                ? (Integer) (int) (Short) value
                : (value instanceof HasId)
                ? ((HasId) value).getId()
                : value;
    }

    public static boolean notEqual(Object left, Object right) {
        return !equal(left, right);
    }

    /**
     * Unlike equal, a null on either side gives false, and no normalisation is applied.
     */
    public static boolean notNullEqual(Object left, Object right) {
        return notNull(left, right) && !left.equals(right);
    }

    public static boolean notNull(Object left, Object right) {
        return left != null && right != null;
    }

    /**
     * Strings match by equals, but every other type matches only by identity, so two equal but
     * distinct objects do not match.
     */
    public static <T> boolean in(T value, T... values) {
        boolean result = false;

        boolean isStringType = value instanceof String;

        for (Object item : values) {
            if ((isStringType && value.equals(item)) || (!isStringType && item == value)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * BigDecimal pairs go through CurrencyUtils.equalWithPrecision. A null matches a zero
     * BigDecimal, an empty string or Boolean false, so equalValues(null, "") is true.
     */
    public static boolean equalValues(Object left, Object right) {
        return (left == null && right == null)
                || (left instanceof BigDecimal && right instanceof BigDecimal
                && CurrencyUtils.equalWithPrecision((BigDecimal) left, (BigDecimal) right))
                || (left instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) left) == 0 && right == null)
                || (right instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) right) == 0 && left == null)
                || (left != null && left.equals(right))
                || (left == null && "".equals(right))
                || (right == null && "".equals(left))
                || (left == null && right instanceof Boolean && !(Boolean)right)
                || (right == null && left instanceof Boolean && !(Boolean)left);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }

    public static <T> T elvis(T value, T fallback) {
        return value != null ? value : fallback;
    }

    public static String genGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * An empty string becomes Optional.empty(), while a null argument throws a
     * NullPointerException from isEmpty.
     */
    public static Optional<String> optStr(String val) {
        return val.isEmpty() ? Optional.empty() : Optional.of(val);
    }

    /**
     * @return may return Optional.empty() if string cannot be converted to int!
     */
    public static Optional<Integer> toInt(String value) {
        Optional<Integer> result = Optional.empty();

        // Only digit characters pass, so "-5" yields empty. A long digit string such as
        // "99999999999" passes this check but overflows parseInt, so it also yields empty.
        if (!value.isEmpty() && CharMatcher.digit().matchesAllOf(value)) {
            try {
                result = Optional.of(Integer.parseInt(value));
            } catch (NumberFormatException ignore) {
            }
        }

        return result;
    }

    /**
     * Integer, Byte and Short are widened to int, while any other type, including Long, or null
     * returns defaultValue.
     */
    public static int toInt(Object value, int defaultValue) {
        int result;
        if (value instanceof Integer) {
            result = (Integer) value;
        } else if (value instanceof Byte) {
            result = (Byte) value;
        } else if (value instanceof Short) {
            result = (Short) value;
        } else {
            result = defaultValue;
        }
        return result;
    }

    public static String genGUIDNoDash() {
        return genGUID().replace("-", "");
    }

    /**
     * An empty list makes this call get(-1), which throws IndexOutOfBoundsException.
     */
    public static <T> T lastOf(List<T> list) {
        return list.get(list.size() - 1);
    }
}
