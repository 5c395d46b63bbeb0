/*
 * Loads all rows of a select query into memory once and serves them as a Swing table model, with
 * column names, classes and count from TableViewManager. load must run before any other use, since
 * it creates the row list and the path-to-column map.
 */
package beans.tf;

import common.db.SimpleResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import util.sql.OldSQLSelectBuilder;
import util.sql.QuietSQL;

/**
 * TableModel implementation backed by cached row data.
 */

public class SQLTableModel extends AbstractTableModel  {
	
	private OldSQLSelectBuilder builder;
	private TableViewManager vm;
	private List<List<Object>> rows; // cached row data
	private LoadHandler lh;
	/**
	 * Keys are the builder's selected expressions, and values are their zero-based column indexes.
	 */
	private Map<String,Integer> pathToColumn;
	
	public SQLTableModel(TableViewManager vm, OldSQLSelectBuilder builder){
		this.vm = vm;
		this.builder = builder;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return vm.getColumnCount();
	}
	
	public Class<?> getColumnClass(int columnIndex) {
		return vm.getColumnClass(columnIndex);
	}
	
	public String getColumnName(int columnIndex) {
		return vm.getColumnName(columnIndex);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return rows.get(rowIndex).get(columnIndex);
	}	
	
	public void load(){
		// The count query result only sizes the list, and the rows added are those the result set
		// yields.
		int count = QuietSQL.getIntQuietly(builder.getDB(), builder.getCountStatement());
		rows = new ArrayList<List<Object>>(count);
		pathToColumn = new HashMap<String, Integer>();
		for(int col=0;col<builder.getColumnCount();col++)
			pathToColumn.put(builder.getSelected(col), col);
		SimpleResultSet rs = new SimpleResultSet(builder);
		Object o = null;
		while(rs.next()){
			List<Object> row = new ArrayList<Object>(rs.getColumnCount());
			for(int col=0;col<rs.getColumnCount();col++){
				if (lh != null)
					o = lh.getValue(rs, col, getColumnName(col));
				else
					o = rs.getObject(col+1);
				row.add(o);
			}
			rows.add(row);
		}
	}
	
	public void setLoadHandler(LoadHandler lh){
		this.lh = lh;
	}
	
	public Object getValue(int row, String path){
		int col = pathToColumn.get(path);
		// A row of -1, or at or past getRowCount(), returns null.
		if (row < 0 || row >= getRowCount() || col == -1)
			return null;
		return rows.get(row).get(col);
	}
}
