/*
 * Splits route strings such as "AAA - BBB" into origin and destination parts. It also separates a
 * three-capital-letter airport code from the airport name written before or after it. The split
 * methods prefer an em dash, then a lone hyphen, then a spaced hyphen. The code checks read the
 * character at index 3 or at length minus 4, so getAirportCode and getAirportName test for at
 * least 5 characters before calling them.
 */
package order.output;

import common.base.util.CharUtils;

public class AirportUtils {

	public static String extractOriginCity(String text) {
		// An em dash takes precedence over any hyphens in the text.
		int dashIdx = text.indexOf('—');
		if (dashIdx != -1)
			return text.substring(0, dashIdx - 1).trim();
		int dashCount = CharUtils.count('-', text);
		if (dashCount == 0)
			return "";
		// With several hyphens a spaced " - " is chosen so hyphenated names stay whole:
		// "Rostov-on-Don - Sochi" gives "Rostov-on-Don". Without a spaced hyphen the first hyphen
		// is used.
		if (dashCount == 1) {
			dashIdx = text.indexOf('-');
		} else {
			dashIdx = text.indexOf(" - ");
			if (dashIdx == -1)
				dashIdx = text.indexOf('-');
		}
		return text.substring(0, dashIdx).trim();
	}

	public static String extractDestinationCity(String text) {
		int dashIdx = text.indexOf('—');
		if (dashIdx != -1)
			return text.substring(dashIdx + 1).trim();
		int dashCount = CharUtils.count('-', text);
		if (dashCount == 0)
			return "";
		if (dashCount == 1) {
			dashIdx = text.indexOf('-');
		} else {
			dashIdx = text.indexOf(" - ");
			if (dashIdx == -1) {
				dashIdx = text.indexOf('-');
			} else {
				// Moves from the leading space of " - " to its trailing space, so the substring
				// below starts after it.
				dashIdx += 2;
			}
		}
		return text.substring(dashIdx + 1).trim();
	}

	public static String getAirportCode(String airport) {
		airport = airport.trim();
		// A bare code such as "ABC" is returned as it is. Below 5 characters nothing else can hold
		// a code, a space and a name.
		if (airport.length() == 3 && CharUtils.capitalLatinLetters().matchesAllOf(airport))
			return airport;
		if (airport.length() < 5)
			return "";
		if (isAirportCodeAtStart(airport))
			return airport.substring(0, 3);
		if (isAirportCodeAtEnd(airport))
			return airport.substring(airport.length() - 3);
		return "";
	}

	public static String getAirportName(String airport) {
		airport = airport.trim();
		if (airport.length() < 5)
			return "";
		if (isAirportCodeAtStart(airport))
			return airport.substring("XXX ".length());
		if (isAirportCodeAtEnd(airport))
			return airport.substring(0, airport.length() - " XXX".length());
		return airport;
	}

	public static boolean isAirportCodeAtStart(String airport) {
		return airport.charAt("XXX".length()) == ' '
				&& CharUtils.capitalLatinLetters().matchesAllOf(airport.substring(0, "XXX".length()));
	}

	public static boolean isAirportCodeAtEnd(String airport) {
		return airport.charAt(airport.length() - " XXX".length()) == ' '
				&& CharUtils.capitalLatinLetters().matchesAllOf(airport.substring(airport.length() - "XXX".length()));
	}

}
