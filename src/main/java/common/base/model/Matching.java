/*
 * Tests whether another value matches; Entity matches on equal, non-empty guids.
 */
package common.base.model;

@FunctionalInterface
public interface Matching<T> {
  boolean matches(T other);
}
