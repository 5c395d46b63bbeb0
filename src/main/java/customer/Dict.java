/*
 * Looks up localized strings within the customer module. Each instance lookup passes the fixed
 * module name to DictCore, and the static $ helpers route through one shared instance.
 */
package customer;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {
    @Override
    public String get(String key) {
        return DictCore.get(key, MODULE);
    }

    @Override
    public String get(String key, int arg1) {
        return DictCore.get(key, arg1, MODULE);
    }

    @Override
    public String get (String key, String arg1) {
        return DictCore.get(key, arg1, MODULE);
    }

    @Override
    public String get(String key, int arg1, int arg2) {
        return DictCore.get(key, arg1, arg2, MODULE);
    }

    public static Dict get() {
        return dict;
    }

    public static String $(String key) {
        return dict.get(key);
    }

    public static String $(String key, int arg1) {
        return dict.get(key, arg1);
    }

    /**
     * Unlike the int variant, the String argument is applied here with String.format to the
     * looked-up text, not passed to DictCore.
     */
    public static String $(String key, String arg1) {
        return String.format(dict.get(key), arg1);
    }

    private static final String MODULE = "customer";
    private static final Dict dict = new Dict();
}
