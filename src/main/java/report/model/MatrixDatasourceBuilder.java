/*
 * Fills an OldMatrixDatasource with counts keyed by row value and column value. load() takes the
 * path lists from the row and column definitions and runs one grouped SQL query for each pair of
 * row path and column path against the source object, using the given filters. Each result set is
 * merged into shared row and column lists and a nested values map. eval() then copies these into
 * the matrix as they are, or re-keys them through the matrix processor when a definition is more
 * than one plain path. Finally matrix.update() sorts the matrix and recalculates it.
 */
package report.model;

import bl.calc.Variable;
import bl.calc.tokens.ArrayToken;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.Token;

import common.db.Aggregate;
import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import filter.model.OldFilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import util.Log;
import util.sql.OldSQLSelectBuilder;

public class MatrixDatasourceBuilder {
	private Logger log = Logger.getLogger(MatrixDatasourceBuilder.class);
	private Conn conn;
	private Collection<OldFilter> filters;
	private OldMatrixDatasource matrix;
	private List<String> columnPaths;
	private List<String> rowPaths;
	
	public MatrixDatasourceBuilder(OldMatrixDatasource matrix, Collection<OldFilter> filters, Conn conn) {
		this.matrix = matrix;
		this.filters = filters;
		this.conn = conn;
	}
	public void load() {
		columnPaths = getPaths(matrix.getColumnDef());
		rowPaths = getPaths(matrix.getRowDef());
		List<Object> rows = new ArrayList<Object>();
		List<Object> columns = new ArrayList<Object>();
    	Map<Object, Map<Object, Object>> values = new HashMap<Object, Map<Object, Object>>();
    	boolean cube = hasExtendingPath();
		for (String rowPath : rowPaths) {
			for (String columnPath : columnPaths) {
				OldSQLSelectBuilder x = new OldSQLSelectBuilder(matrix.getSourceObject(), conn);
				// The result columns are read by position in the private load: 1 is the row value,
				// 2 the column value and 3 the count. These select calls must keep this order.
				x.select(rowPath);
				x.select(columnPath);
				x.select(Aggregate.COUNT, rowPath);
				x.select("id");
				x.orderBy(rowPath);
				x.orderBy(columnPath);
				// Rows with a null row key or column key are excluded, so no null key enters the
				// row list, the column list or the values map.
				x.condition("["+rowPath+"] is not null and ["+columnPath+"] is not null");
				x.filter(filters);
				load(rows, columns, values, x, cube);
			}
		}
		eval(rows, columns, values, cube);
		matrix.update();
	}
    /**
     * Merges one query's result into the shared structures. A row key or column key is added to
     * its list only the first time it is seen, which keeps first-seen order. Each count is added
     * to the existing cell when both values are Integers; otherwise it replaces the cell. Example:
     * two queries that give cell (A,X) the counts 3 and 2 leave 5 in that cell.
     */
    private void load(List<Object> rows, List<Object> columns, Map<Object, Map<Object, Object>> values, OldSQLSelectBuilder x, boolean cube) {
    	Object row = null;
    	Object column = null;
    	Object count = null;
    	try {
			ResultSet rs = conn.createStatement().executeQuery(x.getStatement());
			while(rs.next()) {
	    		row = rs.getObject(1);
	    		column = rs.getObject(2);
	    		count = rs.getObject(3);
	    		// In cube mode any positive Integer count becomes 1. Summing over several queries
	    		// then counts how many queries produced the pair: counts 4 and 6 give 2, not 10.
	    		if (cube && count instanceof Integer && (Integer)count > 0) {
	    			count = 1;
	    		}
	    		if (!rows.contains(row)) {
	    			rows.add(row);
	    		}
	    		if (!columns.contains(column)) {
	    			columns.add(column);
	    		}
	    		Map<Object, Object> r = values.get(row);
	    		if (r == null) {
	    			r = new HashMap<Object, Object>();
	    			values.put(row, r);
	    		}
	    		if (r.containsKey(column)) {
	    			Object v = r.get(column);
    				if (v instanceof Integer && count instanceof Integer) {
    					r.put(column, (Integer)v + (Integer)count);
    				} else {
    					r.put(column, count);
    				}
	    		} else {
	    			r.put(column, count);
	    		}
	    	}
		} catch (SQLException e) {
			// On an SQL error the statement is logged together with the exception. Rows merged
			// before the failure stay in the maps.
			Log.handleException(log, x.getStatement(), e);
		}
	}
	/**
	 * Only the first PathToken is taken, and the scan stops there. An ArrayToken adds the values
	 * of all its elements, and the scan goes on. Other tokens are ignored. Example: Array(a,b)
	 * followed by Path c gives [a, b, c], while Path c followed by Array(a,b) gives [c].
	 */
	public static List<String> getPaths(Variable var) {
		List<String> paths = new ArrayList<String>();
		for(Token x : var.getDefinition()) {
			if (x instanceof PathToken) {
				paths.add((String)x.getValue());
				break;
			} else if (x instanceof ArrayToken) {
				for(Token t : (ArrayToken)x)
					paths.add((String)t.getValue());
			}
		}
		return paths;
	}
	/**
	 * Walks each filter path node by node, starting from the source object. It returns true as
	 * soon as a node is not a field of the current object. For a multi-node path, the walk moves
	 * to the schema named by the selector, or else to the field's first referenced object. A null
	 * filter collection gives false, and so does a walk that reaches a null object.
	 */
	private boolean hasExtendingPath() {
		boolean r = false;
		if (filters != null)
		for(OldFilter filter : filters) {
			ObjectSchema obj = matrix.getSourceObject();
			String path = filter.getPath();
			while(!"".equals(path) && obj != null) {
				String p = PathUtils.firstNode(path);
				if (!obj.hasFieldByPath(PathUtils.pointer(p))) {
					r = true;
					break;
				} else if (PathUtils.isMultiNode(path)) {
					if (PathUtils.containsSelector(p)) {
						obj = DataSchema.get(PathUtils.selector(p));
					} else {
						obj = obj.getFieldByPath(PathUtils.pointer(p)).getRefObject(0);
					}
					path = PathUtils.subpathWithoutFirst(path);
				} else path = "";
			}
		}
		return r;
	}
	public void eval(List<Object> rows, List<Object> columns, Map<Object, Map<Object, Object>> values, boolean cube) {
    	if (isColumnExpr() || isRowExpr()) {
    		planarizeCubeToMatrix(values);
    	} else {
			matrix.columns = new ArrayList<Object>(columns.size());
			matrix.rows = new ArrayList<Object>(rows.size());
			matrix.values = new HashMap<Object, Map<Object, Object>>(rows.size());
			// The row and column lists are handed over as they are, while each row's map of values
			// is copied into a fresh map.
			matrix.columns = columns;
			matrix.rows = rows;
			for(Object key : values.keySet()) {
				Map<Object, Object> x = new HashMap<Object, Object>();
				copy(values.get(key), x);
				matrix.values.put(key, x);
			}
		}
	}
	private void copy(Map<Object, Object> map, Map<Object, Object> copy) {
		for (Object key : map.keySet()) {
			copy.put(key, map.get(key));
		}
	}
	/**
	 * True unless there is exactly one row path and it equals what rowDef.getDefinition() returns.
	 * In that case the raw keys are used without evaluation.
	 */
	private boolean isRowExpr() {
		return rowPaths.size() != 1 || !rowPaths.get(0).equals(matrix.rowDef.getDefinition());
	}
	private boolean isColumnExpr() {
		return columnPaths.size() != 1 || !columnPaths.get(0).equals(matrix.columnDef.getDefinition());
	}
	/**
	 * Evaluates each raw row key and raw column key with the row or column definition. The
	 * processor gets a datasource that answers every name with the raw key. Cells whose raw keys
	 * map to the same pair are summed onto anything already in matrix.values. Example: raw rows 3
	 * and 4 both mapping to "small", with counts 2 and 5 in one column, give 7. Cells that are not
	 * Integers are skipped.
	 */
	private void planarizeCubeToMatrix(Map<Object, Map<Object, Object>> values) {
		for(final Object row : values.keySet()) {
			Object currentRow = row;
			if (isRowExpr())
				currentRow = matrix.proc.process(matrix.rowDef.getDefinition(), new BasicDatasource() {
					@Override
					public Object getValue(String name) {
						return row;
					}
				});
			// A null result is not added to the row list, but it is still used as a key in
			// matrix.values below.
			if (currentRow != null && !matrix.rows.contains(currentRow))
				matrix.rows.add(currentRow);
			for(final Object column : values.get(row).keySet()) {
				Object currentColumn = column;
				if (isColumnExpr())
					currentColumn = matrix.proc.process(matrix.columnDef.getDefinition(), new BasicDatasource() {
						@Override
						public Object getValue(String name) {
							return column;
						}
					});
				if (currentColumn != null && !matrix.columns.contains(currentColumn))
					matrix.columns.add(currentColumn);
				Object x = null;
				Map<Object, Object> r;
				if (matrix.values.containsKey(currentRow)) {
					r = matrix.values.get(currentRow);
					if (r.containsKey(currentColumn)) {
						x = matrix.values.get(currentRow).get(currentColumn);
					}
				} else {
					r = new HashMap<Object, Object>();
					matrix.values.put(currentRow, r);
				}
				if (values.get(row).get(column) instanceof Integer) {
					int i = (Integer)values.get(row).get(column);
					if (x != null && x instanceof Integer) {
						i += (Integer)x;
					}
					// A sum of zero is not stored, so a cell holding zero stays absent from its
					// row map.
					if (i != 0)
						r.put(currentColumn, i);
				}
			}
		}
	}
}
