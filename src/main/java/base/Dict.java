/*
 * Dictionary bound to the base module: each instance method forwards to DictCore with that module,
 * and the static helpers use one shared instance.
 */
package base;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {
	private static final String MODULE = "base";
	private static final Dict dict = new Dict();

	@Override
	public String get(String phrase) {
		return DictCore.get(phrase, MODULE);
	}

	@Override
	public String get(String phrase, int gender) {
		return DictCore.get(phrase, gender, MODULE);
	}

	@Override
	public String get(String phrase, int gender, int plural) {
		return DictCore.get(phrase, gender, plural, MODULE);
	}

	@Override
	public String get(String phrase, String parameter) {
		return DictCore.get(phrase, parameter, MODULE);
	}

	public static Dict get() {
		return dict;
	}

	public static String $(String phrase) {
		return dict.get(phrase);
	}

	public static String $(String phrase, int gender) {
		return dict.get(phrase, gender);
	}

	/**
	 * Looks the phrase up, then uses it as a String.format pattern, unlike get(phrase, parameter),
	 * which hands the parameter to DictCore.
	 */
	public static String $(String phrase, String parameter) {
		return String.format(dict.get(phrase), parameter);
	}
}
