/*
 * One-argument function whose apply may throw any Exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalFunction<T, R> {
  R apply(T t) throws Exception;
}
