/*
 * Value type holding one string; equality also needs the same runtime class, so two subclasses
 * wrapping equal text are not equal.
 */
package common.base;

import java.util.Objects;

/**
 * Base for value types that wrap a single string.
 */
public class WrappedString {
  public final String value;

  protected WrappedString(String value) { this.value = value; }

  @Override
  public String toString() {
    return value;
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Two null values are equal, which matches hashCode giving 0 for null.
    return obj == this || obj != null && obj.getClass() == getClass()
        && Objects.equals(((WrappedString) obj).value, value);
  }
}
