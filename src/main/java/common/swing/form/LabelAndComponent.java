/*
 * Contract for types that expose a JLabel together with a JComponent.
 */
package common.swing.form;

import javax.swing.JComponent;
import javax.swing.JLabel;

public interface LabelAndComponent {
    JLabel getLabel();
    JComponent getComponent();
}
