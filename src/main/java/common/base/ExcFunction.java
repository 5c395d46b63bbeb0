/*
 * Function whose apply may throw the checked exception type E.
 */
package common.base;

@FunctionalInterface
public interface ExcFunction<T, R, E extends Exception> {
  R apply(T t) throws E;
}
