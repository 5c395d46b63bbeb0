/*
 * Routes every translation lookup to DictCore tagged with the "mailing" module, so keys resolve in
 * this module's dictionary; one shared instance backs the static $ shortcuts that the mailing
 * forms call.
 */
package mailing;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {

	private static final String MODULE = "mailing";
	
	private static final Dict dict = new Dict();

	@Override
	public String get(String key) {
		return DictCore.get(key, MODULE);
	}

	@Override
	public String get(String key, int plural) {
		return DictCore.get(key, plural, MODULE);
	}
	
	@Override
	public String get(String key, int number, int modifier) {
		return DictCore.get(key, number, modifier, MODULE);
	}

	@Override
	public String get(String key, String num) {
		return DictCore.get(key, num, MODULE);
	}
	
	public static Dict get() {
		return dict;
	}

	/**
	 * The static $ overloads let callers write Dict.$(key) without first fetching the instance.
	 */
	public static String $(String key) {
		return dict.get(key);
	}
	
	public static String $(String key, int plural) {
		return dict.get(key, plural);
	}
	
	public static String $(String key, String num) {
		return dict.get(key, num);
	}

}
