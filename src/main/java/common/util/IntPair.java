package common.util;

/**
 * Pair of ints, usable as a map key.
 */
public class IntPair {

  public final int v1;
  public final int v2;

  public IntPair(int v1, int v2) {
    this.v1 = v1;
    this.v2 = v2;
  }

  @Override
  public int hashCode() {
    return 31 * v1 + v2;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntPair && ((IntPair) o).v1 == v1 && ((IntPair) o).v2 == v2;
  }
}
