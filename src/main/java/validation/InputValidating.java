package validation;

/**
 * An input control that can tell whether it holds a value and mark itself when a required value
 * is missing.
 */
public interface InputValidating {
  void addChangeListener(ChangeListener listener);

  void removeChangeListener(ChangeListener listener);

  /**
   * Highlights the control when it is empty, and clears the highlight otherwise.
   */
  void checkRequired();

  boolean isValidated();
}
