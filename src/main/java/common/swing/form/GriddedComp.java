/*
 * Marks a component so NewComponentBar gives it a button-sized column.
 */
package common.swing.form;

import java.awt.Component;

public class GriddedComp extends Comp.Proxy {
    public GriddedComp(Component component) {
        super(component);
    }
}
