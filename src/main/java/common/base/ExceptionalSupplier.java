/*
 * Supplier whose get may throw any Exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalSupplier<T> {
  T get() throws Exception;
}
