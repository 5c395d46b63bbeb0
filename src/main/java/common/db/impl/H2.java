/*
 * Implements the Database dialect for an embedded H2 file database. It builds the JDBC URL under
 * the application data directory, maps FieldSchema types to H2 column types, and generates DDL for
 * tables, views, primary keys and indexes, often returning the text for the caller to run.
 * Transactions switch autocommit off in begin1 and back on only in rollback1. createIndices
 * compares reference columns of persistent schema objects with indexes listed in
 * information_schema and creates the missing ones in one batch. Server administration methods such
 * as createDatabase and createLogin do nothing.
 */
package common.db.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import common.base.AppParams;
import common.base.util.Log;
import common.base.util.StringUtils;
import common.db.Database;
import common.db.DbParams;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class H2 implements Database {

	private static final String QUOTE_SYMBOL = "\"";
	
	@Override
	public String getConnectionString(DbParams params) {
		// host must be non-empty, although it never appears in the URL. An empty host or catalog
		// yields an empty string.
		if (StringUtils.isEmpty(params.host) || StringUtils.isEmpty(params.catalog)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Backslashes become slashes so a Windows path works in the URL. With catalog shop and
		// user sa the result is jdbc:h2:file:<dataDir>/db/shop/shop;user=sa, a database named
		// after the catalog inside a folder of the same name.
		String h2DbDir = AppParams.dataDir().getAbsolutePath().replace("\\", "/") + "/db";
		sb.append("jdbc:h2:file:").append(h2DbDir).append("/").append(params.catalog).append("/").append(params.catalog);
		if (StringUtils.notEmpty(params.user)) {
			sb.append(";user=").append(params.user);
		}
		if (StringUtils.notEmpty(params.password)) {
			sb.append(";password=").append(params.password);
		}
		return sb.toString();
	}

	@Override
	public void loadDriver() throws ClassNotFoundException {
		Class.forName("org.h2.Driver");
	}
	
	private String quote(String name) {
		return leftQuoteSymbol() + name + rightQuoteSymbol();
	}

	@Override
	public String getCreateTableSql(ObjectSchema sch) {
		// Columns are built first, so an object with no fields, or only obsolete ones, yields an
		// empty string instead of an empty create statement.
		StringBuilder sql = new StringBuilder();
		for (FieldSchema field : sch.getFields()) {
			if (field.isObsolete()) {
				continue;
			}
			if (sql.length() > 0) {
				sql.append(", ");
			}
			sql.append(quote(field.getName())).append(" ").append(getSqlType(field));
			sql.append(field.getSqlDefault());
			// ID columns skip not null because their type already carries identity and primary
			// key.
			if (!field.acceptsNull() && (field.getType() != FieldType.ID)) {
				sql.append(" not null");
			}
		}
		if (sql.length() > 0) {
			sql.insert(0, "create cached table " + quote(sch.getName()) + " (");
			sql.append(")");
		}
		return sql.toString();
	}

	@Override
	public void beforeSyncBatch(Connection conn) throws SQLException {
		SqlUtils.execute("set ignorecase true", conn);
	}
	
	@Override
	public String getSqlType(FieldSchema fs) {
		String sqlType = "";
		// Types match other helpers: BOOLEAN as varchar(1) holds the 'Y'/'N' from
		// SqlUtils.convertValue, and LOCAL_DATE as int holds the yyyyMMdd number written by
		// makeLocalDate.
		if (fs.getType() == FieldType.STRING) {
			sqlType = "varchar_ignorecase (" + fs.getSize() + ")";
		} else if (fs.getType() == FieldType.TEXT) {
			// A TEXT size of 0 maps to clob; any other size gives a case-insensitive varchar of
			// that length.
			if (fs.getSize() == 0) {
				sqlType = "clob";
			} else {
				sqlType = "varchar_ignorecase (" + fs.getSize() + ")";
			}
		} else if (fs.getType() == FieldType.ID) {
			sqlType = DatabaseUtils.getIntType(fs.getSubtype()) + " identity(1, 1) primary key";
		} else if (fs.getType() == FieldType.DATE) {
			sqlType = "date";
		} else if (fs.getType() == FieldType.LOCAL_DATE) {
			sqlType = "int";
		} else if (fs.getType() == FieldType.DATETIME) {
			sqlType = "timestamp";
		} else if (fs.getType() == FieldType.TIME) {
			sqlType = "varchar(8)";
		} else if (fs.getType() == FieldType.REFERENCE) {
			sqlType = DatabaseUtils.getReferenceType(fs);
		} else if (fs.getType() == FieldType.INTEGER) {
			sqlType = DatabaseUtils.getIntType(fs.getSubtype());
		} else if (fs.getType() == FieldType.BOOLEAN) {
			sqlType = "varchar(1)";
		} else if (fs.getType() == FieldType.CURRENCY) {
			sqlType = "decimal";
		} else if (fs.getType() == FieldType.BINARY) {
			sqlType = "binary";
		} else {
			throw new RuntimeException("Type map for " + fs.getType() + " is undefined for database H2.");
		}
		return sqlType;
	}

	@Override
	public void testStatement(Connection connection) throws SQLException {
		// do nothing
	}

	@Override
	public String leftQuoteSymbol() {
		return QUOTE_SYMBOL;
	}

	@Override
	public String rightQuoteSymbol() {
		return QUOTE_SYMBOL;
	}

	@Override
	public boolean existsTable(String table, Connection connection) throws SQLException {
		// String.valueOf turns a null table into the text null, and quoteString doubles any
		// embedded quote. The name is compared exactly as given.
		String query = "select * from information_schema.tables where table_name=" + SqlUtils.quoteString(String.valueOf(table)); 
		return SqlUtils.notEmptyResult(query, connection);
	}
	
	@Override
	public Collection<String> getExistentTables1(Connection connection) throws SQLException {
		// Only entries whose table_type is 'TABLE' are returned, so views are left out.
		String query = "select table_name from information_schema.tables where table_type = 'TABLE'";
		return SqlUtils.getStrings(query, connection);
	}

	@Override
	public void initConnection(Connection connection) throws SQLException {
		// do nothing
	}

	@Override
	public String getDropViewSql1(String view) {
		return "drop view " + quote(view) + " if exists";
	}

	@Override
	public String getCreateViewSqlPrefix1(String view, Collection<String> fields) {
		// Returns only the header, and the caller appends the select. View v with fields a and b
		// gives create view "v" ("a", "b") as ; an empty field list gives empty parentheses.
		StringBuilder sb = new StringBuilder();
		sb.append("create view ").append(quote(view));
		sb.append(" (");
		boolean first = true;
		for (String field : fields) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(quote(field));
			first = false;
		}
		sb.append(") as ");
		return sb.toString();
	}

	@Override
	public void createDatabase(String databaseName, Connection rootConn, String skipLoginModifications) throws SQLException {
		// do nothing
	}

	@Override
	public void createLogin(String user, String password, String databaseName, String host, Connection rootConn) throws SQLException {
		// do nothing
	}

	@Override
	public void createUser(String user, String password, Connection rootConn, String defaultDatabase) throws SQLException {
		// do nothing
	}

	@Override
	public void flushPrivileges(Connection rootConn) throws SQLException {
		// do nothing
	}

	@Override
	public String getDropTableSql(String table) {
		return "DROP TABLE IF EXISTS " + quote(table);
	}

	@Override
	public void renameTable(String current, String updated, Connection connection) throws SQLException {
		String sql = "ALTER TABLE " + quote(current) + " RENAME TO " + quote(updated); 
		SqlUtils.execute(sql, connection);
	}

	@Override
	public boolean supportsTransactions() {
		return true;
	}

	@Override
	public void shutdown1(Connection connection) {
		try {
			// Sends H2's shutdown command over the connection; a failure is passed to Log.write,
			// not thrown.
			SqlUtils.execute("shutdown", connection);
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	@Override
	public void begin1(Connection connection) throws SQLException {
		// commit1 leaves autocommit off afterwards; only rollback1 turns it back on.
		connection.setAutoCommit(false);
	}
	
	@Override
	public void commit1(Connection connection) throws SQLException {
		connection.commit();
	}
	
	@Override
	public void rollback1(Connection connection) {
		try {
			// Autocommit is restored in finally even when rollback fails. Both errors go to
			// Log.write, so this method never throws SQLException.
			try {
				connection.rollback();
			} catch (SQLException e) {
				Log.write(e);
			}
		} finally {
			try {
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				Log.write(e);
			}
		}
	}

	@Override
	public String addPrimaryKey(String table) {
		// Returns text such as create primary key on "t" ("id") for the caller to run.
		return String.format("create primary key on %s (%s)", quote(table), quote("id"));
	}

	@Override
	public String dropPrimaryKey(String table) {
		return String.format("alter table %s drop primary key", quote(table));
	}
	
	@Override
	public void createIndices(DataSchema discoveredSchema, Connection conn)	throws SQLException {
		// check and create indices
		Multimap<String, String> tablesAndIndices = getIndicesToCreate(discoveredSchema, 
				getExistentIndices(conn));
		// The batch is skipped when every reference column already has an index.
		if (tablesAndIndices.size() > 0) {
			createIndices(tablesAndIndices, conn);
		}
	}

	/**
	 * Loads multimap with existent indices.
	 */
	private Multimap<String, String> getExistentIndices(Connection conn) throws SQLException {
		Multimap<String, String> result = HashMultimap.create();
		Statement stmt = null; 
		java.sql.ResultSet rs = null;
		try {
			// Only rows whose index_type_name is 'INDEX' are read, keyed by table name with column
			// names as values.
			String sql = "select table_name, column_name from information_schema.indexes where index_type_name = 'INDEX'";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				result.put(rs.getString(1), rs.getString(2));
			}
		} finally {
			SqlUtils.closeQuietly(rs);
			SqlUtils.closeQuietly(stmt);
		}
		return result;
	}
	
	/**
	 * For each persistent object, collects every non-obsolete reference field with no existing
	 * entry for that exact table and column name. HashMultimap drops duplicate pairs.
	 */
	private Multimap<String, String> getIndicesToCreate(DataSchema disSchema, Multimap<String, String> existent) {
		Multimap<String, String> result = HashMultimap.create();
		for (ObjectSchema sch : disSchema.getObjects()) {
			if (!sch.isPersistent()) {
				continue;
			}
			for (FieldSchema fld : sch.getFields()) {
				if (fld.isReference() && !fld.isObsolete()) {
					if (!existent.containsEntry(sch.getName(), fld.getName())) {
						result.put(sch.getName(), fld.getName());
					}
				}
			}
		}
		return result;
	}
	
	private void createIndices(Multimap<String, String> indicesToCreate, Connection conn) throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			for (Map.Entry<String, String> entry : indicesToCreate.entries()) {
				String sql = getCreateIndexOnTableColumnQuery1(entry.getKey(), entry.getValue());
				stmt.addBatch(sql);
			}
			// All statements run as one batch. checkBatchResults throws if any count reports
			// failure, and the statement is closed in finally either way.
			int[] rc = stmt.executeBatch();
			SqlUtils.checkBatchResults(rc);
		} finally {
			SqlUtils.closeQuietly(stmt);
		}
	}

	/**
	 * SQL query to create index on table column.
	 */
	@Override
	public String getCreateIndexOnTableColumnQuery1(String table, String column) {
		StringBuilder sql = new StringBuilder();
		// The index name is table_column_idx inside quotes: table order and column customer give
		// create index "order_customer_idx" on "order" ("customer").
		sql.append("create index ").append(leftQuoteSymbol()).append(table).append("_").append(column).append("_idx").append(rightQuoteSymbol());
		sql.append(" on ").append(quote(table)).append(" (").append(quote(column)).append(")");
		return sql.toString();
	}

	/**
	 * Always empty for H2.
	 */
	@Override
	public Optional<Integer> getLastInsertedId(String tableName, Connection conn) throws SQLException {
		return Optional.empty();
	}

	/**
	 * Fills the target column with the source date encoded as yyyyMMdd.
	 */
	@Override
	public void makeLocalDate(String table, String sourceColumn, String targetColumn, Connection rootConn) throws SQLException {
		// Encodes each date as year * 10000 + month * 100 + day, so month 12, day 31 of year Y is
		// stored as Y * 10000 + 1231.
		StringBuilder sql = new StringBuilder();
		sql.append("update ").append(quote(table));
		sql.append(" set ").append(quote(targetColumn)).append(" = ");
		sql.append("   extract(year from ").append(quote(sourceColumn)).append(") * 10000 + ");
		sql.append("   extract(month from ").append(quote(sourceColumn)).append(") * 100 + ");
		sql.append("   extract(day from ").append(quote(sourceColumn)).append(")");
		// Only rows whose target is still 0 and whose source is not null are updated, so running
		// it again leaves filled rows alone.
		sql.append(" where ").append(quote(targetColumn)).append(" = 0 and ").append(quote(sourceColumn)).append(" is not null");
		SqlUtils.execute(sql.toString(), rootConn);
	}

	@Override
	public boolean hasColumn(String column, String table, Connection connection) throws SQLException {
		// getColumns treats table and column as JDBC name patterns, and null catalog and schema do
		// not narrow the search. Any returned row means the column exists. The result set is
		// closed in finally.
		java.sql.ResultSet rs = connection.getMetaData().getColumns(null, null, table, column);
		try {
			return rs.next();
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}
}
