/*
 * Holds a matrix result: row keys, column keys and a values map from row key to column key to
 * cell. MatrixDatasourceBuilder fills the package-private fields and then calls update(). A report
 * walks the matrix with the nextRow and nextColumn cursors and reads the current keys through
 * getValue("$row") and getValue("$column").
 */
package report.model;

import bl.calc.FunctionCalculator;
import bl.calc.Processor;
import bl.calc.Variable;

import common.db.schema.ObjectSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import report.calc.MatrixFunctionProvider;

public class OldMatrixDatasource extends BasicDatasource {
	private ObjectSchema sourceObject;
	/**
	 * Evaluates the row and column definitions for MatrixDatasourceBuilder when those definitions
	 * are expressions.
	 */
	Processor proc = new Processor();
	List<Object> rows = new ArrayList<Object>();
	List<Object> columns = new ArrayList<Object>();
	Variable columnDef;
	Variable rowDef;
	private Iterator<Object> columnIterator;
	private Iterator<Object> rowIterator;
	private Object currentColumn;
	private Object currentRow;
	Map<Object, Map<Object, Object>> values = new HashMap<Object, Map<Object, Object>>();
	private MatrixFunctionProvider calc;


	public OldMatrixDatasource(Variable rows, Variable columns, ObjectSchema obj, FunctionCalculator calc) {
		sourceObject = obj;
		setRowDef(rows);
		setColumnDef(columns);
		proc.setCalc(this.calc);
	}
	public void update() {
		// Two Comparable keys are compared naturally. Any other pair returns 1 whichever side is
		// first, so keys of mixed or non-comparable types end up in an order that depends on the
		// sort.
		Comparator cmp = new Comparator(){
			@Override
			public int compare(Object o1, Object o2) {
				if (o1 instanceof Comparable && o2 instanceof Comparable) {
					return ((Comparable)o1).compareTo((Comparable)o2);
				}
				return 1;
			}
		};
		Collections.sort(rows, cmp);
		Collections.sort(columns, cmp);
		calc.update();
	}
	@Override
	public ObjectSchema getObjectSchema() {
		return sourceObject;
	}

	public void setColumnDef(Variable var) {
		columnDef = var;
	}

	public void setRowDef(Variable var) {
		rowDef = var;
	}

	/**
	 * The iterator is created lazily. At the end it is reset to null, so the next call starts
	 * again from the first column, which suits an inner loop run once per row. currentColumn keeps
	 * its last value after the end.
	 */
	public boolean nextColumn() {
		if (columnIterator == null) {
			columnIterator = columns.iterator();
		}
		boolean next = columnIterator.hasNext();
		if (next) {
			currentColumn = columnIterator.next();
		} else columnIterator = null;
		return next;
	}

	public boolean nextRow() {
		if (rowIterator == null) {
			rowIterator = rows.iterator();
		}
		boolean next = rowIterator.hasNext();
		if (next) {
			currentRow = rowIterator.next();
		} else rowIterator = null;
		return next;
	}

	public Object getCurrentColumn() {
		return currentColumn;
	}

	public Object getCurrentRow() {
		return currentRow;
	}

	/**
	 * Only the aliases "$column" and "$row" are answered. Every other name gives null.
	 */
	@Override
	public Object getValue(String alias) {
		if (alias.equals("$column")) {
			return currentColumn;
		} else if (alias.equals("$row")) {
			return currentRow;
		} else {
			return null;
		}
	}

	public Map<Object, Map<Object, Object>> getValues() {
		return values;
	}

	public Variable getColumnDef() {
		return columnDef;
	}

	public Variable getRowDef() {
		return rowDef;
	}

	public List<Object> getRows() {
		return rows;
	}

	public List<Object> getColumns() {
		return columns;
	}

	public ObjectSchema getSourceObject() {
		return sourceObject;
	}

	public FunctionCalculator getCalc() {
		return calc;
	}
}
