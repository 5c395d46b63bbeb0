/*
 * Action like Runnable whose run may throw any Exception.
 */
package common.base;

@FunctionalInterface
public interface ExceptionalRunnable {
  void run() throws Exception;
}
