/*
 * Routes every dictionary lookup to DictCore under the module key agent, and offers a shared
 * instance plus static $ shortcuts over it.
 */
package agent;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {

    private static final String MODULE = "agent";

    private static final Dict dict = new Dict();

    @Override
    public String get(String key) {
        return DictCore.get(key, MODULE);
    }

    @Override
    public String get(String key, int argc) {
        return DictCore.get(key, argc, MODULE);
    }

    @Override
    public String get(String key, int argc, int argv) {
        return DictCore.get(key, argc, argv, MODULE);
    }

    @Override
    public String get(String key, String argv) {
        return DictCore.get(key, argv, MODULE);
    }

    public static Dict get() {
        return dict;
    }

    public static String $(String key) {
        return dict.get(key);
    }

    public static String $(String key, int argc) {
        return dict.get(key, argc);
    }

    public static String $(String key, String argv) {
        // Formats the plain lookup with argv through String.format instead of calling get(key,
        // argv), so argv appears only where the text has a format specifier for it.
        return String.format(dict.get(key), argv);
    }

}
