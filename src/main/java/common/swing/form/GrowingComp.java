/*
 * Marks a Comp so NewComponentBar places it in a growing fill column.
 */
package common.swing.form;

public class GrowingComp extends Comp.Proxy {
    public GrowingComp(Comp component) {
        super(component);
    }
}
