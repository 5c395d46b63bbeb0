/*
 * An in-memory matrix datasource walked with row and column cursors. nextRow and nextColumn
 * advance from -1 and report whether the index is still inside the list, and cell reads use the
 * current row/column pair as the key into values. A cell holds either a plain value or a Hash of
 * attributes. nextGroup gives true once after construction or reset, so the matrix forms one
 * group. beforeFirstColumn rewinds only the column cursor, for the next row.
 */
package report.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import util.Hash;
import util.collections.Vector;

/**
 * Базовая реализация матричного датасауса. Последовательности строк
 * и столбцов ({@code rows} и {@code columns} соотвественно) задаются набором
 * пар ключ-значение. Ключ в парах должен быть уникален по строкам / столбцам
 * соответсвенно.
 */
public class BasicMatrix extends MatrixDatasource {
	
	/**
	 * Список наименований строк.
	 */
	protected List<Hash> rows = Lists.newArrayList();
	/**
	 * Список наименований столбцов.
	 */
	protected List<Hash> columns = Lists.newArrayList();
	/**
	 * Набор пар значений (вектор - значение).
	 */
	protected Map<Vector, Object> values = Maps.newHashMap();
	/**
	 * A cursor of -1 sits before the first element; getCurrentRow and getCurrentColumn fail until
	 * the matching next method has been called.
	 */
	protected int currentColumn = -1;
	protected int currentRow = -1;

	/**
	 * Вспомогательный признак того, что выполнернный переход на
	 * следующую группу.
	 */
	private boolean nextGroup = true;

	public BasicMatrix() {
		super();
	}

	@Override
	public void reset() {
		currentColumn = -1;
		currentRow = -1;
		nextGroup = true;
	}
	
	@Override
	public boolean nextGroup() {
		// Returns the flag and clears it, so the first call after reset gives true and later calls
		// give false.
		boolean b = nextGroup;
		nextGroup = false;
		return b;
	}

	@Override
	public boolean nextColumn() {
		currentColumn++;
		return currentColumn < columns.size();
	}

	@Override
	public boolean nextRow() {
		currentRow++;
		return currentRow < rows.size();
	}

	@Override
	public void beforeFirstColumn() {
		currentColumn = -1;
	}

	@Override
	public Hash getCurrentColumn() {
		return columns.get(currentColumn);
	}

	@Override
	public Hash getCurrentRow() {
		return rows.get(currentRow);
	}

	@Override
	public List<? extends Object> getColumns() {
		return columns;
	}

	@Override
	public List<? extends Object> getRows() {
		return rows;
	}

	@Override
	public Object getCellValue(int index) {
		// The index argument is ignored; a Hash cell yields its only value, so {sum=5} gives 5
		// while {sum=5, n=2} gives null.
		Object res = values.get(Vector.getSharedInstance(currentRow, currentColumn));
		if (res instanceof Hash) {
			if (((Hash) res).size() == 1) {
				return ((Hash) res).values().iterator().next();
			} else
				return null;
		} else
			return res;
	}

	@Override
	public Object getCellValue(String attr) {
		Object res = values.get(Vector.getSharedInstance(currentRow, currentColumn));
		if (res instanceof Hash) {
			// A plain cell value is returned whatever attr is asked for.
			return ((Hash) res).get(attr);
		} else
			return res;
	}

	public void setCellValue(int row, int column, Object value) {
		// Replaces any attribute Hash already stored at this cell.
		values.put(new Vector(row, column), value);
	}

	public void setCellValue(int row, int column, String attr, Object value) {
		Hash hash;
		// An existing Hash collects attributes, while a plain value is dropped: setting "a"=1 then
		// "b"=2 gives {a=1, b=2}.
		Object res = values.get(Vector.getSharedInstance(row, column));
		if (res instanceof Hash) {
			hash = (Hash) res;
		} else
			hash = new Hash<Object>();
		hash.put(attr, value);
		values.put(new Vector(row, column), hash);
	}

	@Override
	public Object getColumn(int index) {
		throw new RuntimeException("Not supported method by this class.");
	}

	@Override
	public Object getRow(int index) {
		throw new RuntimeException("Not supported method by this class.");
	}

	@Override
	public Object getColumn(String name) {
		// Reads a named attribute of the row or column under the cursor.
		return columns.get(currentColumn).get(name);
	}

	@Override
	public Object getRow(String name) {
		return rows.get(currentRow).get(name);
	}

	public Hash addRow() {
		return addRow(new Hash());
	}

	public Hash addRow(Hash row) {
		// Insertion order defines the index, and the returned Hash can still be filled after
		// adding.
		rows.add(row);
		return row;
	}

	public Hash addColumn() {
		return addColumn(new Hash());
	}

	public Hash addColumn(Hash column) {
		columns.add(column);
		return column;
	}

}
