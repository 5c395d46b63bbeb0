/*
 * Keeps a set of selected rows in insertion order and notifies registered MySelectionListeners as
 * single rows are selected or deselected. Select and deselect change the set and notify listeners.
 * clear notifies listeners for each row before emptying the set, while deselect() and clearNoFire
 * empty it silently.
 */
package common.swing.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SimpleSelectionModel<R> {
	
	/**
	 * A LinkedHashSet keeps the order of selection and ignores duplicate rows.
	 */
	Set<R> selectedRows = Sets.newLinkedHashSet();
	List<MySelectionListener<R>> listeners = Lists.newArrayList();
	
	public void select(R row) {
		selectedRows.add(row);
		// Listeners are notified on every call, even when the row was already selected.
		fireSelected(row);
	}
	
	public void select(Collection<R> rows) {
		selectedRows.addAll(rows);
		for (R r : rows) {
			fireSelected(r);
		}
	}
	
	public void deselect(R row) {
		selectedRows.remove(row);
		fireDeselected(row);
	}
	
	public void deselect() {
		selectedRows.clear();
	}
	
	public void invert(R row) {
		if (selectedRows.contains(row)) {
			deselect(row);
		} else {
			select(row);
		}
	}
	
	public void clear() {
		// Listeners are called while the set is being iterated, so they must not change the
		// selection here.
		for (R r : selectedRows) {
			fireDeselected(r);
		}
		selectedRows.clear();
	}
	
	public void clearNoFire() {
		selectedRows.clear();
	}

	public Collection<R> getSelected() {
		// Returns the live set, not a copy.
		return selectedRows;
	}
	
	public void addSelectionListener(MySelectionListener<R> listener) {
		listeners.add(listener);
	}
	
	private void fireSelected(R row) {
		for (MySelectionListener<R> l : listeners) {
			l.selectedRow(row);
		}
	}
	
	private void fireDeselected(R row) {
		for (MySelectionListener<R> l : listeners) {
			l.deselected(row);
		}
	}
	
	public boolean isSelected(R row) {
		return selectedRows.contains(row);
	}

	public int getSelectedCount() {
		return getSelected().size();
	}
	
	public boolean isEmpty() {
		return getSelectedCount() == 0;
	}

}
