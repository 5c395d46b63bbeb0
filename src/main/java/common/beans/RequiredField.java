/*
 * Pairs a required field with the label text shown for it.
 */
package common.beans;

import javax.swing.JComponent;

public class RequiredField extends InvalidField {
    public RequiredField(JComponent field, String fieldLabel) {
        super(field, fieldLabel);
    }
}
