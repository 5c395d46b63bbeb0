/*
 * Looks up a field's label and input component by field name.
 */
package common.swing.form;

import javax.swing.JComponent;
import javax.swing.JLabel;

public interface FieldComponentProvider {
    public JLabel getLabel(String fieldName);
    public JComponent getComponent(String fieldName);
}
