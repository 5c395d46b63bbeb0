/*
 * Merges runs of equal values in matrix columns into vertical spans. analyzeTemplate must run
 * first: it records template cells whose text contains "row" and links each one to the marker on
 * its left as its parent. group is then called for each output row and marked cell. A column's run
 * closes, and the builder merges it, when the value changes, a flush is passed or the parent
 * column has restarted.
 */
package report.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import report.engine.TemplateHandler;

import util.Util;
import util.collections.Vector;

public class MatrixGroupManager {
	ReportBuilder builder;
	List<Vector> grouppedCells = new ArrayList<Vector>();
	Map<Vector, Vector> parentGroups = new HashMap<Vector, Vector>();
	Map<Integer, Object> values = new HashMap<Integer, Object>();
	Map<Integer, Integer> groupStartRows = new HashMap<Integer, Integer>();
	/**
	 * Sentinel compared by identity, so no real cell value can match it; passing it closes the
	 * column's run without opening a new one.
	 */
	private static final Object FLUSH = new Object();
	
	public MatrixGroupManager(ReportBuilder builder) {
	    this.builder = builder;
    }

	public void analyzeTemplate(int rowIndex) {
		TemplateHandler handler = builder.h;
		
		// Все строки в одной группе
		while (handler.getRowType(rowIndex) == RowType.MATRIX) {
	        
			// Reset for every template row, so a parent link only joins markers in the same row,
			// each to the nearest marker on its left.
			Vector previous = null;
			for (int column = 0; column < handler.getColumnCount(); column++) {
            	Object cellValue = handler.getCellValue(rowIndex, column);
                if (cellValue instanceof String
                        && cellValue.toString().contains("row")) {
                	Vector cell = new Vector(rowIndex, column);
                	if (!grouppedCells.contains(cell)) {
                		grouppedCells.add(cell);
                	}
                	if (previous != null) {
                		parentGroups.put(cell, previous);
                	}
                	previous = cell;
                }
            }
			
			rowIndex++;
		}
		
		// Последняя найденная ячейка не группируется
		if (grouppedCells.size() > 1) {
			if (parentGroups.size() > 0) {
				parentGroups.remove(grouppedCells.get(grouppedCells.size() - 1));
			}
			grouppedCells.remove(grouppedCells.size() - 1);
		}
	}

	public void group(int rowIndex, int row, int column) {
		group(rowIndex, row, column, FLUSH);
	}

	public void group(int rowIndex, int row, int column, Object value) {
		Vector cell = Vector.getSharedInstance(row, column);
		if (grouppedCells.contains(cell)) {
			int startRow = groupStartRows.containsKey(column) ? groupStartRows.get(column) : -1;
			int parentGroupStartRow = -1;
			if (startRow >= 0 && parentGroups.containsKey(cell)) {
				int parentColumn = (Integer)parentGroups.get(cell).get(1);
				if (groupStartRows.containsKey(parentColumn)) {
					parentGroupStartRow = groupStartRows.get(parentColumn);
				}
			}
			
			
			Object prevValue = values.get(column);
			// Example: column 2 opened at output row 10 and its parent column restarted at 12, so
			// column 2 closes rows 10-11 and restarts at 12 even with an unchanged value; the
			// parent must be grouped first for this row.
			if (value == FLUSH || Util.notEqual(value, prevValue) || parentGroupStartRow > startRow) {
				mergeAndShiftToNewGroup(column, rowIndex, row, value);
			}
		}
	}

	private void mergeAndShiftToNewGroup(int column, int rowIndex, int row, Object value) {
		if (groupStartRows.containsKey(column)) {
			int startRow = groupStartRows.get(column);
			// Runs of one row are not merged; start 10 and rowIndex 13 merge output rows 10 to 12.
			if (rowIndex - startRow > 1) {
				builder.merge(column, column, startRow, rowIndex - 1, row);
			}
		}
		if (value == FLUSH) {
			groupStartRows.remove(column);
			values.remove(column);
		}
		else {
			groupStartRows.put(column, rowIndex);
			values.put(column, value);
		}
	}
}
