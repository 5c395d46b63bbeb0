/*
 * Holds either a package service or a group separator component, never both. Two cells are equal
 * when they hold the same object by identity in the filled slot, and the hash code uses that slot.
 */
package order.pack;

import javax.swing.JComponent;

public class CellComp {
	public final PackageService service;
	public final JComponent groupSeparator;

	public CellComp(final PackageService service) {
		this.service = service;
		this.groupSeparator = null;
	}

	public CellComp(final JComponent groupSeparator) {
		this.service = null;
		this.groupSeparator = groupSeparator;
	}

	@Override
	public boolean equals(Object anObject) {
		return anObject instanceof CellComp
				&& (service != null && ((CellComp) anObject).service == service
				|| groupSeparator != null && ((CellComp) anObject).groupSeparator == groupSeparator);
	}

	@Override
	public int hashCode() {
		return service == null ? groupSeparator.hashCode() : service.hashCode();
	}
}
