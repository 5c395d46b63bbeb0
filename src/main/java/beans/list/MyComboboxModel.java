/*
 * Combo box model that keeps the selected item in a field and fires a contents change with the
 * index range -1 to -1 whenever it is set.
 */
package beans.list;

import common.swing.component.list.MyListModel;

import javax.swing.ComboBoxModel;

public class MyComboboxModel<E> extends MyListModel<E> implements ComboBoxModel {
	private E selected;

	@SuppressWarnings("unchecked")
	@Override
	public void setSelectedItem(Object item) {
		selected = (E) item;		
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return selected;
	}
}
