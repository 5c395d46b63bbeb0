/*
 * Holds shared Guava CharMatcher constants for ASCII digits and capital Latin letters, plus an en
 * dash string, and counts occurrences of one character in a string.
 */
package common.base.util;

import com.google.common.base.CharMatcher;

public class CharUtils {

    private final static CharMatcher DIGIT = CharMatcher.inRange('0', '9');

    private final static String NDASH = "–";

    private static final CharMatcher LATIN_CAPITAL_LETTERS = CharMatcher.inRange('A', 'Z');

    public static CharMatcher digit() {
        return DIGIT;
    }

    public static String ndash() {
        return NDASH;
    }

    public static CharMatcher capitalLatinLetters() {
        return LATIN_CAPITAL_LETTERS;
    }

    /**
     * Количество символов {@code c}
     */
    public static int count(char c, String string) {
        return CharMatcher.is(c).countIn(string);
    }
}
