package beans.tf;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * This class is responsible for managing a <code>TableModel</code>. Its the
 * application of the actual <code>Table</code> as well as the existing
 * <code>TableViewManager</code>. It is primarily used for setting
 * <code>Table</code> and <code>TableViewManager</code> and delegates the
 * <code>TableModel</code> functions to the <code>Table</code>.
 */
public class TableModel extends AbstractTableModel {

	/**
	 * Adapter that takes rows and values from the Table and columns, names, types and editability
	 * from the view manager. setTable must be called before the model is queried.
	 */
	protected Table table;
	protected TableViewManager vm;

	public TableModel(TableViewManager vm) {
		this.vm = vm;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public Table getTable() {
		return table;
	}

	@Override
	public int getRowCount() {
		return table.size();
	}

	@Override
	public int getColumnCount() {
		return vm.getColumnCount();
	}

	@Override
	public Object getValueAt(int row, int col) {
		return table.getValueAt(row, col);
	}

	/**
	 * Fires a cell update after writing, so that views repaint the changed cell.
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		table.setValueAt(value, row, col);
		fireTableCellUpdated(row, col);
	}

	@Override
	public String getColumnName(int column) {
		return vm.getColumnName(column);
	}

	@Override
	public Class getColumnClass(int col) {
		return vm.getColumnClass(col);
	}
    
    /**
     * Passes on an event from outside, so a change to the Table can reach every view of this
     * model.
     */
    public void tableChanged(TableModelEvent e) {
        fireTableChanged(e);
    }
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return vm.isCellEditable(row, col);
	}

	public int getID(int row) {
		return table.getID(row);
	}
	
	/**
	 * Returns row IDs in model row order; the list is empty when the table has no rows.
	 */
	public List<Integer> getIDs(){
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < getRowCount(); i++) {
			ids.add(getID(i));
		}
		return ids;
	}
}
