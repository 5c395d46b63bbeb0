/*
 * Notified with the items selected and deselected on a selection change.
 */
package beans.tf;

import java.util.Collection;

public interface SelectionListener {
	public void selectionChanged(TableFramework.SelectionType type, Collection<?> selected, Collection<?> deselected);
}
