/*
 * An immutable pair of possibly null strings that compares and hashes by value.
 */
package common.util;

public class StringPair {

  public final String v1;
  public final String v2;

  public StringPair(String v1, String v2) {
    this.v1 = v1;
    this.v2 = v2;

  }

  /**
   * A null half is left out rather than hashed, so two nulls hash to 0. XOR gives ("a","b") and
   * ("b","a") the same hash.
   */
  public int hashCode() {
    if (v1 == null)
      return v2 == null ? 0 : v2.hashCode();
    if (v2 == null)
      return v1.hashCode();
    return v1.hashCode() ^ v2.hashCode();
  }

  public boolean equals(Object o) {
    if (!(o instanceof StringPair))
      return false;
    StringPair p = (StringPair) o;
    return ((v1 == null && p.v1 == null) || (v1 != null && v1.equals(p.v1))) && ((v2 == null && p.v2 == null) || (v2 != null && v2.equals(p.v2)));
  }
}
