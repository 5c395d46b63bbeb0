/*
 * Switches a component between editable and read-only according to its kind. A ReferenceField uses
 * its own read-only setter, a text component toggles editability while staying enabled, and any
 * other component is enabled or disabled.
 */
package forms;

import beans.field.ReferenceField;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public interface FormUtils {
  static void setReadOnly(JComponent component, boolean readOnly) {
    if (component instanceof ReferenceField) {
      ((ReferenceField) component).setReadOnly(readOnly);
    } else if (component instanceof JTextComponent) {
      ((JTextComponent) component).setEditable(!readOnly);
    } else {
      component.setEnabled(!readOnly);
    }
  }
}
