/*
 * Builds a parameterized UPDATE for one table. Field names are collected with add or addAll, then
 * getStatement emits one "= ?" per field in insertion order, followed by the id condition. Callers
 * therefore bind field values in that same order and the id last.
 */
package common.db;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds update statement with ? symbols 
 *
 */
public class UpdateQueryBuilder {

	private final String table;
	private final List<String> fields = Lists.newArrayList();
	private final SqlQuoting quoting;
	
	public UpdateQueryBuilder(String table, SqlQuoting quoting) {
		Preconditions.checkNotNull(table);
		Preconditions.checkNotNull(quoting);
		this.table = table;
		this.quoting = quoting;
	}
	
	public String getStatement() {
		StringBuilder sb = new StringBuilder();
		// With no fields the result is the empty string. For table t and fields a and b, with
		// double-quote quoting, it is update "t" set "a" = ?, "b" = ? where "id" = ?.
		if (fields.size() > 0) {
			sb.append("update ").append(q(table)).append("\n");
			sb.append(" set ");
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) sb.append(", \n");
				sb.append("  ").append(q(fields.get(i))).append(" = ?");
			}
			sb.append(" \n");
			sb.append("where ").append(q("id")).append(" = ?");
		}
		return sb.toString();
	}
	
	private String q(String name) {
		return quoting.quote(name);
	}

	public void add(String fieldName) {
		fields.add(fieldName);
	}
	
	public UpdateQueryBuilder addAll(List<String> fieldNames) {
		fieldNames.forEach(this::add);
		return this;
	}
}
