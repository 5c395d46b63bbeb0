package core.forms;

import common.swing.component.table.MyTable;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Table for subtables of a Form. Subtable should be created in its container Form using the FastForm.subtable() method,
 * which returns an initialized instance.
 * <p>
 * Popup menu actions, the double click action and the Insert key action are defined by the Operations interface
 * and attached to the table by the constructor.
 *
 */
public class FastSubtable<R> extends MyTable<R> {

	public static <R> FastSubtable<R> create(Operations operations) {
		return new FastSubtable<>(operations);
	}

	/**
	 * Double click edits and the Insert key adds; the context menu offers add and remove only.
	 */
	public FastSubtable(Operations operations) {
		initContextMenu(operations);
		setDoubleClickAction(operations.edit());
		installKeyStrokeAction(KeyStroke.getKeyStroke("INSERT"), operations.add());
	}

	private void initContextMenu(Operations operations) {
		// The inherited menu entries are removed so only these operations appear.
		contextMenu.removeAll();
		contextMenu.add(operations.add());
		contextMenu.add(operations.remove());
	}

	public static interface Operations {
		public Action add();
		public Action edit();
		public Action remove();
	}
}
