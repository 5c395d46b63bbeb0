/*
 * Null-tolerant string helpers for emptiness checks, case changes, whitespace cleanup and
 * shortening person names. normalizeName chains normalize, then capitalizeFully, then upper-cases
 * the letter after the first dash, while the name-shortening methods split on single spaces.
 */
package common.base.util;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class StringUtils {

    public static final String N_DASH = "–";

    public static boolean isEmpty(String str) {
        return Strings.isNullOrEmpty(str);
    }

    /**
     * Adds ", " only when the builder already has content, so a loop can call it before each item
     * without producing a leading separator.
     */
    public static StringBuilder comma(StringBuilder sb) {
        if(sb.length() > 0) {
            sb.append(", ");
        }
        return sb;
    }

    public static boolean notEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean nonEmpty(String str) {
        return !isEmpty(str);
    }

    public static String asString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Each upper-case letter becomes "_" plus its lower-case form, with no underscore at the
     * start: "FooBar" gives "foo_bar" and "URL" gives "u_r_l"; digits and other characters pass
     * through unchanged.
     */
    public static String snakify(String s) {
        StringBuilder sb = new StringBuilder();

        for (char c : s.toCharArray()) {
            if (Character.isUpperCase(c)) {
                if (sb.length() > 0) {
                    sb.append("_");
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String capitalize(String str) {
        int strLen;
        // Only the first character changes; null and "" are returned as given.
        return str != null && (strLen = str.length()) != 0 ? (new StringBuilder(strLen)).append(Character.toTitleCase(str.charAt(0))).append(str.substring(1)).toString() : str;
    }

    public static String uncapitalize(String str) {
        int strLen;
        return str != null && (strLen = str.length()) != 0 ? (new StringBuilder(strLen)).append(Character.toLowerCase(str.charAt(0))).append(str.substring(1)).toString() : str;
    }

    public static String capitalizeFully(String str) {
        return capitalizeFully(str, false);
    }

    /**
     * Title-cases the first character after each whitespace run. When forced is true every other
     * character is lower-cased, so "mcDONALD" becomes "Mcdonald"; when it is false the rest is
     * kept, giving "McDONALD".
     */
    private static String capitalizeFully(String str, boolean forced) {
        if (str == null || str.length() == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuilder buffer = new StringBuilder(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);
            if (Character.isWhitespace(ch)) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else if (forced) {
                buffer.append(Character.toLowerCase(ch));
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Compacts a copied char array in place, with pos as the write index, which never passes i;
     * the input string itself is returned when the character does not occur.
     */
    public static String remove(String str, char remove) {
        if (isEmpty(str) || str.indexOf(remove) == -1) {
            return str;
        }
        char[] chars = str.toCharArray();
        int pos = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != remove) {
                chars[pos++] = chars[i];
            }
        }
        return new String(chars, 0, pos);
    }

    public static boolean isDigits(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts digits from non-Latin scripts, not only ASCII 0-9.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims, then collapses each whitespace run, including tabs and newlines, into one space: " a
     * \t\n b " gives "a b". Null stays null.
     */
    public static String normalize(String s) {
        if (s != null) {
            StringBuilder sb = new StringBuilder();
            String trimmed = s.trim();
            boolean space = false;
            for (int i = 0; i < trimmed.length(); i++) {
                char ch = trimmed.charAt(i);
                if (Character.isWhitespace(ch)) {
                    if (!space) {
                        sb.append(' ');
                    }
                    space = true;
                } else {
                    sb.append(ch);
                    space = false;
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    public static String normalizeNameForced(String name) {
        return normalizeName(name, true);
    }

    public static String normalizeName(String name) {
        return normalizeName(name, false);
    }

    private static String normalizeName(String name, boolean forced) {
        // Null becomes "", so the result is never null.
        if (name == null) {
            name = "";
        }
        String n = normalize(name);
        n = capitalizeFully(n, forced);
        // Only the first dash is handled, and only when at least two characters follow it:
        // "anna-maria" becomes "Anna-Maria", but in "Ab-c" the dash is at index 2, which is not
        // below 4 - 2, so the string is unchanged.
        if (n != null && n.contains("-") && n.indexOf("-") < n.length() - 2) {
            int pos = n.indexOf("-") + 1;
            n = n.substring(0, pos) + n.substring(pos, pos + 1).toUpperCase() + n.substring(pos + 1);
        }
        return n;
    }

    public static String limit(String s, int l) {
        String res = s;
        if (s == null) {
            res = null;
        } else if (s.length() > l) {
            res = s.substring(0, l);
        }
        return res;
    }

    public static List<String> repeat(String str, int count) {
        List<String> list = Lists.newArrayListWithCapacity(count);
        for (int i = 0; i < count; i++) {
            list.add(str);
        }
        return list;
    }

    /**
     * Keeps the first word whole followed by a space, then the initials of the next two words,
     * each with a period; further words are dropped. "Doe John Paul Jr" gives "Doe J.P.", and a
     * non-String argument gives "".
     */
    public static String abbreviateInitials(Object name) {
        StringBuilder res = new StringBuilder();
        String strName = name instanceof String ? ((String) name).trim() : "";
        int index = 0;
        Iterable<String> strings = Splitter.on(" ").omitEmptyStrings().trimResults().split(strName);
        for (String s : strings) {
            if (index >= 3) {
                break;
            } else {
                if (index == 0) {
                    res.append(s).append(' ');
                } else {
                    res.append(s.charAt(0)).append('.');
                }
            }
            index++;
        }
        return res.toString();
    }

    /**
     * Keeps the first two words and reduces each later word to its initial: "Doe John Paul" gives
     * "Doe John P.". Input with two or fewer words is returned as given, spacing included.
     */
    public static String cutMiddleName(String name) {
        String res = name;
        List<String> strings = Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(name);

        if (strings.size() > 2) {
            List<String> resStrings = Lists.newArrayList();
            for (int i = 0; i < strings.size(); i++) {
                if (i < 2) {
                    resStrings.add(strings.get(i));
                } else {
                    resStrings.add(strings.get(i).substring(0, 1) + ".");
                }
            }
            res = Joiner.on(" ").join(resStrings);
        }

        return res;
    }

    /**
     * Calls isEmpty directly on every argument, so none may be null; returns "" when all of them
     * are empty.
     */
    public static String firstNonEmpty(String s1, String s2, String ... others) {
        if(!s1.isEmpty()) {
            return s1;
        } else if(!s2.isEmpty()) {
            return s2;
        } else {
            for (String other: others) {
                if(!other.isEmpty()) {
                    return other;
                }
            }
        }

        return "";
    }

    /**
     * Trims again after each comma it removes, so "a, ,," becomes "a".
     */
    public static String removeTrailingCommas(String s) {
        String s2 = s.trim();
        if(s2.endsWith(",")) {
            return removeTrailingCommas(s2.substring(0, s2.length() - 1));
        } else {
            return s2;
        }
    }
}
