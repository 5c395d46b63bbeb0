package common.swing.component.field;

import javax.swing.JPasswordField;

/**
 * Password input whose value can be read as a String.
 */
public class PasswordField extends JPasswordField {
  public String password() {
    return new String(getPassword());
  }
}
