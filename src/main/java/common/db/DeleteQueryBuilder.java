/*
 * Builds a parameterised DELETE of a single row by id, quoting the table and the id column through
 * the given SqlQuoting; the caller binds the id to the one placeholder.
 */
package common.db;

public class DeleteQueryBuilder {
	private final String table;
	private final SqlQuoting quoting;

	public DeleteQueryBuilder(String table, SqlQuoting quoting) {
		this.table = table;
		this.quoting = quoting;
	}

	private String q(String str) {
		return quoting.quote(str);
	}

	public String getStatement() {
		StringBuilder builder = new StringBuilder();
		builder
			.append("delete from ").append(q(table))
			.append(" where ")
			.append(q("id")).append(" = ?");
		return builder.toString();
	}
}
