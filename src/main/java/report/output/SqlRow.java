/*
 * Snapshot of one SqlSelect result row as a name-to-value map keyed by every column name and
 * alias; names known to Columns are read with that column's declared type.
 */
package report.output;

import com.google.common.collect.Maps;

import common.db.SqlSelect;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.model.Columns;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;

@SuppressWarnings("unchecked")
public class SqlRow {
	private Map<String, Object> values;

	public static SqlRow from(SqlSelect select, Columns columns) throws SQLException {
		return new SqlRow(select, columns);
	}

	private SqlRow(SqlSelect select, Columns columns) throws SQLException {
		values = Maps.newHashMapWithExpectedSize(select.getColumnCount());
		for (String n : select.getColumnsAndAliases())
			values.put(n, columns.hasName(n) ? select.getValue(n, columns.get(n).type) : select.getValue(n));
	}

	public <T> Optional<T> value(String n) {
		// An absent name and a stored null both give an empty Optional; the unchecked cast to T
		// only fails where the caller uses the value.
		return values.containsKey(n) ? Optional.ofNullable((T) values.get(n)) : Optional.<T>empty();
	}

	public static final ColumnValueAdapter<SqlRow> valueAdapter = (sqlRow, k) -> ((SqlRow) sqlRow).values.get(k);

	public void setValue(String key, Object value) {
		values.put(key, value);
	}
}
