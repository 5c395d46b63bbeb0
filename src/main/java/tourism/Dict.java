/*
 * Looks up messages for the tourism module: every instance method passes the key and any arguments
 * to DictCore together with that module name, and the static $ helpers all go through one shared
 * instance. The $ variant that takes a String argument formats the raw text with String.format
 * itself instead of delegating to get(key, arg).
 */
package tourism;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {

    private static final String MODULE = "tourism";
    private static final Dict dict = new Dict();

    @Override
    public String get(String key) {
        return DictCore.get(key, MODULE);
    }

    @Override
    public String get(String key, int index) {
        return DictCore.get(key, index, MODULE);
    }

    @Override
    public String get(String key, int index, int index2) {
        return DictCore.get(key, index, index2, MODULE);
    }

    @Override
    public String get(String key, String arg) {
        return DictCore.get(key, arg, MODULE);
    }

    public static Dict get() {
        return dict;
    }

    public static String $(String key) {
        return dict.get(key);
    }

    public static String $(String key, int index) {
        return dict.get(key, index);
    }

    public static String $(String key, String arg) {
        return String.format(dict.get(key), arg);
    }
}
