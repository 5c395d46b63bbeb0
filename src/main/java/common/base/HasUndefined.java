/*
 * Marks undefined by one sentinel instance, compared by reference identity.
 */
package common.base;

public interface HasUndefined<T> {
	T getUndefined();

	default boolean isUndefined() {
		return this == getUndefined();
	}

	default boolean isDefined() {
	  return !isUndefined();
  }
}
