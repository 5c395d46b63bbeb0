/*
 * A predicate on components, consulted by MyFocusTraversalPolicy before its standard rules.
 */
package beans.date.base.jdk14adapter;

import java.awt.Component;

public interface FocusTester {
	boolean accept(Component component);
}
