/*
 * Single-method callback interface; lookChanged takes no arguments and returns nothing.
 */
package forms;

public interface LookAndFeelFormListener {
  void lookChanged();
}
