/*
 * Holds one JComponent in a final field set by the constructor.
 */
package common.swing.form;

import javax.swing.JComponent;

public class GriddedComponent {
    public final JComponent component;

    public GriddedComponent(JComponent component) {
        this.component = component;
    }
}
