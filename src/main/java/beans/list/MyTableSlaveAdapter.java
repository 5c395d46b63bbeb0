/*
 * Lets a MyTable serve as a QuickListSlave: setItems clears the table and adds the given items as
 * rows, ignoring reset, while selection and all-value calls do nothing.
 */
package beans.list;

import common.swing.component.table.MyTable;

import java.util.Collection;

public class MyTableSlaveAdapter<T> implements QuickListSlave<T> {
    private final MyTable<T> table;
    
    public MyTableSlaveAdapter(MyTable<T> table) {
	this.table = table;
    }

    @Override
    public void setItems(Collection<T> items, boolean reset) {
	table.clear();
	table.addRows(items);
    }

    @Override
    public void setAllValue(T value) {
	// Nothing to do
    }
    
    @Override
    public void setSelectedIndex(int selectedIndex) {
	// Nothing to do
    }
}
