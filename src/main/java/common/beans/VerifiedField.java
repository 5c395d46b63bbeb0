/*
 * Pairs a field that failed verification with its error message.
 */
package common.beans;

import javax.swing.JComponent;

public class VerifiedField extends InvalidField {
    public VerifiedField(JComponent field, String errorMsg) {
        super(field, errorMsg);
    }
}
