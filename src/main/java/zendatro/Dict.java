/*
 * Module dictionary for zendatro: each lookup delegates to DictCore with the module key, and the
 * static $ helpers go through one shared instance.
 */
package zendatro;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {

    private static final String MODULE = "zendatro";
    private static final Dict dict = new Dict();

    @Override
    public String get(String key) {
        // All lookups are scoped to the "zendatro" module key.
        return DictCore.get(key, MODULE);
    }

    @Override
    public String get(String key, int count) {
        return DictCore.get(key, count, MODULE);
    }

    @Override
    public String get(String key, int count, int index) {
        return DictCore.get(key, count, index, MODULE);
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

    public static String $(String key, int count) {
        return dict.get(key, count);
    }

    /**
     * Unlike get(key, arg), which delegates to DictCore, this formats the looked-up text with
     * String.format, so arg appears only if the text has a matching format placeholder.
     */
    public static String $(String key, String arg) {
        return String.format(dict.get(key), arg);
    }

}
