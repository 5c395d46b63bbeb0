/*
 * Wraps a single int whose value drives toString, hashCode, equality and ordering; equals accepts
 * any WrappedInt subclass with the same value.
 */
package common.base;

import com.google.common.base.Function;

public class WrappedInt implements Comparable<WrappedInt> {
  public final int value;

  protected WrappedInt(int value) { this.value = value; }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || obj instanceof WrappedInt && ((WrappedInt)obj).value == value;
  }

  @Override
  public int compareTo(WrappedInt arg) {
    // The sign of the difference decides the order, e.g. 3 against 5 gives -2.
    return value - arg.value;
  }

  public static Function<WrappedInt, Integer> valueExtractor() {
    return new Function<WrappedInt, Integer>() {
      @Override
      public Integer apply(WrappedInt arg) {
        return arg.value;
      }
    };
  }
}
