/*
 * Splits a full name on spaces, trimming words and dropping empty ones, and returns the first,
 * second or last word, or an empty string when there are too few words.
 */
package base.util;

import com.google.common.base.Splitter;

import java.util.List;

public interface NameParts {
    static List<String> split(String field) {
        return Splitter.on(" ").trimResults().omitEmptyStrings().splitToList(field);
    };
    static String first(String field) {
        List<String> parts = split(field);
        return parts.size() > 0 ? parts.get(0) : "";
    };
    /** Middle name. */
    static String second(String field) {
        List<String> parts = split(field);
        return parts.size() > 1 ? parts.get(1) : "";
    };
    static String last(String field) {
        List<String> parts = split(field);
        // Needs at least two words, so a single word gives "" here while first() returns it.
        return parts.size() > 1 ? parts.get(parts.size() - 1) : "";
    }
}
