package common.db;

import java.sql.SQLException;

/**
 * Wraps an SQLException together with the statement that raised it; message, SQL state and error
 * code are those of the original.
 */
public class EnhancedSqlException extends SQLException {

	private final String sql;

	public EnhancedSqlException(SQLException cause, String sql) {
		super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
