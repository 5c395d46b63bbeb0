/*
 * Word-ending helpers for Cyrillic text: a vowel-ending test, and an accusative form built by
 * appending a letter.
 */
package util;

public class Language {
	public static boolean endsWithVowel(String s) {
		return s.endsWith("а") || s.endsWith("о") || s.endsWith("и") || s.endsWith("е") || s.endsWith("у") || s.endsWith("ю") || s.endsWith("я");
	}

	public static String inAccusative(String word) {
		String result = word;

		if (!endsWithVowel(word)) {
			result = word + "а";
		} else if (word.endsWith("а")) {
			result = word + "у";
		}

		return result;
	}
}
