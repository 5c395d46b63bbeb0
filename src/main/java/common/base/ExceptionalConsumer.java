/*
 * Consumer whose accept may throw any Exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalConsumer<T> {
  void accept(T t) throws Exception;
}
