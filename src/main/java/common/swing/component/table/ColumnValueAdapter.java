package common.swing.component.table;

/**
 * Reads the value shown in a column, by column name, from a table row object.
 */
@FunctionalInterface
public interface ColumnValueAdapter<R> {
	Object getValue(R row, String columnName);
}
