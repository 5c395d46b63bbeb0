/*
 * Holds the three lists produced by HasId.diff, each in a final field.
 */
package common.base;

import java.util.List;

public class ListDiff<T extends HasId> {
  public final List<T> added;
  public final List<T> unchanged;
  public final List<T> deleted;

  public ListDiff(List<T> added, List<T> unchanged, List<T> deleted) {
    this.added = added;
    this.unchanged = unchanged;
    this.deleted = deleted;
  }
}
