/*
 * TableFramework that fills its table from an OldSQLSelectBuilder query through SQLTableModel and
 * reads cells of the selected row by selected column path.
 */
package beans.tf;

import core.forms.AbstractForm;

import util.sql.OldSQLSelectBuilder;

public class SQLTableFramework extends TableFramework {
	
	private LoadHandler lh;
	private String[] columnPaths;
	
	public SQLTableFramework(AbstractForm frame){
		super(frame);
	}
	
	public void setLoadHandler(LoadHandler lh){
		this.lh = lh;
	}
	
	public void load(OldSQLSelectBuilder query, String[] columnNames, int[] columnWidths, Class[] columnClasses){
		conn = query.getDB();
		vm = new TableViewManager(query.getObjectSchema().getName());
		vm.setColumnNames(columnNames);
		vm.setColumnWidths(columnWidths);
		vm.setColumnClasses(columnClasses);
		tableModel = new SQLTableModel(vm, query);
		// The handler must be set before load, which reads it for every cell.
		getModel().setLoadHandler(lh);
		getModel().load();
		// The old sorter is detached before a new one wraps the freshly loaded model.
		detachTableSorter();
		setTableSorter(new TableSorter(getModel()));
		attachTableSorter();
		attachTableHeader();
		updateColumnSizes();
	}
	
	public SQLTableModel getModel(){
		return (SQLTableModel)tableModel;
	}

	public void add() {}

	public void edit() {}
	
	public Object getValue(String path){
		return getModel().getValue(getSelectedRow(), path);
	}
	
	public int getInt(String path){
		Object o = getValue(path);
		// Non-Integer values, including null, give 0.
		if (o instanceof Integer)
			return (Integer)o;
		else
			return 0;
	}
}
