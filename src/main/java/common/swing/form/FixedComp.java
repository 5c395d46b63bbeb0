/*
 * Wraps a given component through the Comp.Proxy base class.
 */
package common.swing.form;

import java.awt.Component;

public class FixedComp extends Comp.Proxy {
	public FixedComp(Component component) {
		super(component);
	}
}
