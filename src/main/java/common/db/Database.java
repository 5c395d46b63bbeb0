/*
 * Describes what one SQL dialect supplies to the database layer: driver loading, identifier
 * quoting, connection strings, DDL text for tables, keys, views and indices, transaction control,
 * and admin actions such as creating databases, logins and users. Most methods that return a
 * String only build text for the caller to run. Methods that take a Connection act on it directly
 * and can throw SQLException.
 */
package common.db;

import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Optional;

public interface Database {
	void loadDriver() throws ClassNotFoundException;

	/**
	 * Left and right quote symbols are separate so a dialect can wrap identifiers in different
	 * opening and closing characters.
	 */
	String leftQuoteSymbol();

	String rightQuoteSymbol();

	String getConnectionString(DbParams params);

	String getCreateTableSql(ObjectSchema objSchema);

	String addPrimaryKey(String objName);

	String dropPrimaryKey(String objName);

	String getDropTableSql(String objName);

	void renameTable(String objName, String objName2, Connection connection) throws SQLException;

	String getSqlType(FieldSchema field);

	void testStatement(Connection conn) throws SQLException;

	boolean existsTable(String objName, Connection conn) throws SQLException;

	Collection<String> getExistentTables1(Connection conn) throws SQLException;

	void initConnection(Connection conn) throws SQLException;

	void beforeSyncBatch(Connection conn) throws SQLException;

	void createIndices(DataSchema schema, Connection conn) throws SQLException;

	String getCreateIndexOnTableColumnQuery1(String name, String idx);

	boolean supportsTransactions();

	void begin1(Connection conn) throws SQLException;

	void commit1(Connection conn) throws SQLException;

	void rollback1(Connection conn);

	void shutdown1(Connection conn);

	String getDropViewSql1(String name);

	String getCreateViewSqlPrefix1(String name, Collection<String> columns);

	void createDatabase(String name, Connection conn, String collat) throws SQLException;

	void createLogin(String name, String pass, String host, String catalog, Connection conn) throws SQLException;

	void createUser(String name, String host, Connection conn, String catalog) throws SQLException;

	void flushPrivileges(Connection conn) throws SQLException;

	Optional<Integer> getLastInsertedId(String table, Connection conn) throws SQLException;

	void makeLocalDate(String syncIdColumn, String tableName, String objName, Connection conn) throws SQLException;

	boolean hasColumn(String objName, String columnName, Connection conn) throws SQLException;

	/**
	 * Runs the query and reports whether it returns at least one row, fetching only the first.
	 * Try-with-resources closes both the result set and the statement even when executeQuery or
	 * next throws.
	 */
	default boolean nonEmpty(String sql, Connection conn) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next();
		}
	}
}
