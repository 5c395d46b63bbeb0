package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags of report and hint templates: "[expression]". Brackets nested inside a tag belong to its
 * expression.
 */
public class Parser {

	public static boolean hasTags(String s) {
		return !extractTagContents(s).isEmpty();
	}

	/**
	 * The contents of the top-level tags in order, e.g. "[name] ([code])" gives ["name", "code"].
	 * Empty tags and an unclosed tag are skipped.
	 */
	public static List<String> extractTagContents(String s) {
		List<String> result = new ArrayList<>();
		if (s == null) {
			return result;
		}
		int level = 0;
		StringBuilder tag = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[') {
				if (level > 0) {
					tag.append(c);
				}
				level++;
			} else if (c == ']' && level > 0) {
				level--;
				if (level == 0) {
					if (tag.toString().trim().length() > 0) {
						result.add(tag.toString());
					}
					tag.setLength(0);
				} else {
					tag.append(c);
				}
			} else if (level > 0) {
				tag.append(c);
			}
		}
		return result;
	}

	/**
	 * Drops the tag brackets of an expression, leaving those inside quoted strings.
	 */
	public static String removeTagSymbols(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(s.length());
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			}
			if (quoted || (c != '[' && c != ']')) {
				result.append(c);
			}
		}
		return result.toString();
	}
}
