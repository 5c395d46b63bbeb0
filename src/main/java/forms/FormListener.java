/*
 * Single-method listener receiving a FormClosedEvent; usable as a lambda.
 */
package forms;

public interface FormListener {
  void formClosed(FormClosedEvent event);
}
