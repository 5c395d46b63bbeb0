/*
 * Wraps a single JComponent, fixed at construction, in a public final field.
 */
package common.swing.form;

import javax.swing.JComponent;

public class GrowingComponent {
    public final JComponent component;

    public GrowingComponent(JComponent component) {
        this.component = component;
    }
}
