/*
 * Turns multi-line text into one line with single spaces between words.
 */
package common.base.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.regex.Pattern;

public class TextParser {

    public String normalize(String text) {
        return normalizeSpaces(makeOneString(text));
    }

    public String makeOneString(String text) {
        // Splits on breaking whitespace, so non-breaking spaces stay inside words, drops empty
        // pieces and rejoins with one space: "a\n\n b" gives "a b".
        Splitter splitter = Splitter.on(CharMatcher.BREAKING_WHITESPACE)
                .omitEmptyStrings()
                .trimResults();

        return Joiner.on(" ").join(splitter.split(text));
    }

    public String normalizeSpaces(String text) {
        return text.replaceAll(" {2,}", " ");
    }

    public static int ignoreCase() {
        // Flags for Pattern.compile that make matching case-insensitive for all Unicode letters,
        // not only ASCII.
        return Pattern.CASE_INSENSITIVE| Pattern.UNICODE_CASE;
    }
}
