/*
 * Text lookup for the order module: every instance lookup delegates to DictCore with the module
 * name, and the static $ helpers share one instance.
 */
package order;

import common.base.dict.DictCore;

public class Dict extends common.base.dict.Dict {

  private static final String MODULE = "order";
  private static final Dict dict = new Dict();

  @Override
  public String get(String key) {
    return DictCore.get(key, MODULE);
  }

  @Override
  public String get(String key, int n) {
    return DictCore.get(key, n, MODULE);
  }

  @Override
  public String get(String key, int n, int gender) {
    return DictCore.get(key, n, gender, MODULE);
  }

  @Override
  public String get(String key, String str) {
    return DictCore.get(key, str, MODULE);
  }

  public static Dict get() {
    return dict;
  }

  public static String $(String key) {
    return dict.get(key);
  }

  public static String $(String key, int n) {
    return dict.get(key, n);
  }

  /**
   * Uses the looked-up text as a String.format pattern filled with str, whereas get(key, str)
   * leaves the substitution to DictCore.
   */
  public static String $(String key, String str) {
    return String.format(dict.get(key), str);
  }

}
