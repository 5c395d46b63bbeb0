package common.swing.component.field;

import javax.swing.JComponent;

/**
 * An InvalidField whose text is the verifier's error message.
 */
public class VerificationFailedField extends InvalidField {
  public VerificationFailedField(JComponent field, String errorMessage) {
    super(field, errorMessage);
  }
}
