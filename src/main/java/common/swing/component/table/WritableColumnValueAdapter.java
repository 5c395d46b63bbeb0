/*
 * Adapter that can also write a named column's value into a row.
 */
package common.swing.component.table;

public interface WritableColumnValueAdapter<R> extends ColumnValueAdapter<R> {
	void setValue(R row, String colName, Object value);
}
