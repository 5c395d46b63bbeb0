/*
 * Wraps an enum constant as a key whose string value is the constant's name.
 */
package common.base.model;

public class EnumKey<E extends Enum<E>> extends Key<E> {
  public EnumKey(E e) {
    super(e);
  }

  public String strValue() {
    return value.name();
  }

  public static <T extends Enum<T>> EnumKey<T> of(T e) {
    return new EnumKey<>(e);
  }
}
