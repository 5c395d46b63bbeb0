package common.swing.component.field;

import javax.swing.JComponent;

/**
 * An InvalidField whose text is the label of the field left empty.
 */
public class RequiredField extends InvalidField {
  public RequiredField(JComponent field, String fieldLabel) {
    super(field, fieldLabel);
  }
}
