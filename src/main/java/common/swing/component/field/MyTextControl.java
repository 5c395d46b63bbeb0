package common.swing.component.field;

/**
 * Text controls (fields and areas) that callers handle alike.
 */
public interface MyTextControl {
  void moveCursorToTheEnd();

  void requestFocus();
}
