/*
 * Resolves text entries of the financial module by passing each lookup to DictCore with the fixed
 * module name, through one shared instance whose static $ shortcuts replace explicit get calls.
 */
package financial;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {

	private static final String MODULE = "financial";

	private static final Dict dict = new Dict();
	
	@Override
	public String get(String name) {
		return DictCore.get(name, MODULE);
	}
	
	@Override
	public String get(String name, int n) {
		return DictCore.get(name, n, MODULE);
	}

	@Override
	public String get(String name, int n, int part) {
		return DictCore.get(name, n, part, MODULE);
	}

	@Override
	public String get(String name, String param) {
		return DictCore.get(name, param, MODULE);
	}
	
	public static Dict get() {
		return dict;
	}
	
	/**
	 * Compact form for Dict.get(String name) to implement Java code like <code>$("one_string")</code>*/
	public static String $(String name) { 
		return dict.get(name); 
	}
	
	public static String $(String name, int n) { 
		return dict.get(name, n); 
	}
	
	/**
	 * Uses the looked-up text as a format pattern: an entry "Rate for %s" with param "USD" gives
	 * "Rate for USD".
	 */
	public static String $(String name, String param) { 
		return String.format(dict.get(name), param); 
	}
	
	public static String $(String name, String param1, String param2) { 
		return String.format(dict.get(name), param1, param2); 
	}

}
