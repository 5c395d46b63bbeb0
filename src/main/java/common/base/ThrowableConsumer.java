/*
 * Consumer whose accept may throw the checked exception type E.
 */
package common.base;

@FunctionalInterface
public interface ThrowableConsumer<T, E extends Exception> {
  void accept(T t) throws E;
}
