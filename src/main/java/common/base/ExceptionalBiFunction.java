/*
 * Two-argument function whose apply may throw any Exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalBiFunction<S, T, R> {
  R apply(S s, T t) throws Exception;
}
