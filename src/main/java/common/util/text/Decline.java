/*
 * Joins a fixed root with the ending whose range contains the count. The first match in the map's
 * iteration order wins, and with no match the bare root is returned.
 */
package common.util.text;

import common.base.util.Range;

import java.util.Map;

public class Decline {

  private String root;
  private Map<Range, String> endings;

  public static final int INFINITY = 10000000;

  public Decline(String root, Map<Range, String> endings) {
    this.root = root;
    this.endings = endings;
  }

  public String decline(int count) {
    String word = "";
    for (Range range : endings.keySet())
      if (range.contains(count)) {
        word = endings.get(range);
        break;
      }
    return root + word;
  }
}
