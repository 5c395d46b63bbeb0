/*
 * Layout-based focus traversal that first asks a FocusTester. A component the tester rejects is
 * never a focus candidate, and any other component goes through the standard layout rules.
 */
package beans.date.base.jdk14adapter;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;

class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

	FocusTester focusTester;

	MyFocusTraversalPolicy(FocusTester focusTester) {
		this.focusTester = focusTester;
	}

	protected boolean accept(Component component) {
		// The tester is checked before the superclass, so a rejection short-circuits the standard
		// acceptability checks.
		if (!focusTester.accept(component))
			return false;
		return super.accept(component);
	}
}
