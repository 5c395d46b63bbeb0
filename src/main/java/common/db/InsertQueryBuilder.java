/*
 * Builds a parameterised INSERT from field names added in order, quoting the table and each column
 * through SqlQuoting, with one "?" placeholder per field so callers bind values in the same order.
 */
package common.db;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class InsertQueryBuilder {
	private final String table;
	private final List<String> fields = Lists.newArrayList();
	private final SqlQuoting quoting;

	public InsertQueryBuilder(String table, SqlQuoting quoting) {
		Preconditions.checkNotNull(table);
		Preconditions.checkNotNull(quoting);
		this.table = table;
		this.quoting = quoting;
	}

	public String getStatement() {
		StringBuilder builder = new StringBuilder();
		// With no fields added, an empty string is returned. Fields a and b give "insert into " +
		// q(table) + "\n (" + q(a) + ", " + q(b) + ") \nvalues (\n?,\n?\n)".
		if (fields.size() > 0) {
			builder.append("insert into ").append(q(table));
			builder.append("\n (");
			for (int i = 0; i < fields.size(); ++i) {
				if (i > 0) builder.append(", ");
				builder.append(q(fields.get(i)));
			}
			builder.append(") \nvalues (\n");
			for (int i = 0; i < fields.size(); ++i) {
				if (i > 0) builder.append(",\n");
				builder.append("?");
			}
			builder.append("\n)");
		}
		return builder.toString();
	}

	private String q(String str) {
		return quoting.quote(str);
	}

	public void set(String field, String str) {
		fields.add(field);
	}

	public void add(String field) {
		set(field, "?");
	}

	public InsertQueryBuilder addAll(List<String> fields) {
		fields.forEach(this::add);
		return this;
	}
}
