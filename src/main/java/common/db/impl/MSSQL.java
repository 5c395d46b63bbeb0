/*
 * Implements the Database contract for SQL Server through the jTDS JDBC driver: it turns
 * connection parameters into a JDBC URL, maps field schemas to column types and generates DDL with
 * bracket-quoted names. Some methods only return SQL text for the caller to run, while others
 * execute statements on the supplied connection. Transactions work by toggling auto-commit: begin1
 * turns it off, and commit1 and rollback1 turn it back on. Index creation first asks the server
 * which columns already lead an index, then batches CREATE INDEX statements for the remaining
 * reference columns of persistent objects.
 */
package common.db.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import common.base.util.Log;
import common.base.util.StringUtils;
import common.db.Database;
import common.db.DatabaseConfiguration;
import common.db.DatabaseType;
import common.db.DbParams;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class MSSQL implements Database {

	private final static String URL = "jdbc:jtds:sqlserver://";
	private final static String DRIVER = "net.sourceforge.jtds.jdbc.Driver";

	private final static String LEFT_QUOTE_SYMBOL = "[";
	private final static String RIGHT_QUOTE_SYMBOL = "]";

	protected static Logger log = Logger.getLogger(MSSQL.class);
	
	@Override
	public String getConnectionString(DbParams params) {
		// Without a host or catalog no URL can be built, so an empty string is returned instead of
		// a partial one.
		if (StringUtils.isEmpty(params.host) || StringUtils.isEmpty(params.catalog)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		String instance = "";
		String server = params.host;
		// host may be given as "server\instance"
		if (params.host.contains("\\")) {
			// Splits at the first backslash: "srv\inst" gives server "srv" and instance "inst",
			// and the instance is appended later as its own property.
			instance = params.host.substring(params.host.indexOf("\\") + 1);
			server = params.host.substring(0, params.host.indexOf("\\"));
		}
		builder.append(URL).append(server).append("/").append(params.catalog);
		if (StringUtils.notEmpty(params.user)) {
			builder.append(";user=").append(params.user);
		}
		if (StringUtils.notEmpty(params.password)) {
			builder.append(";password=").append(params.password);
		}
		builder.append(";socketKeepAlive=true");
		if (!"".equals(instance)) {
			builder.append(";instance=").append(instance);
		}
		return builder.toString();
	}

	
	@Override
	public void loadDriver() throws ClassNotFoundException {
		Class.forName(DRIVER);
	}

	@Override public String getCreateTableSql(ObjectSchema schema) {
		StringBuilder builder = new StringBuilder();
		// Obsolete fields produce no column; the separator is written only once the builder
		// already holds a column.
		for (FieldSchema field : schema.getFields()) {
			if (field.isObsolete()) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(quote(field.getName())).append(" ").append(getSqlType(field)).append(field.getSqlDefault());
		}
		// If there are no fields, or every field is obsolete, the result stays an empty string
		// rather than a table with no columns.
		if (builder.length() > 0) {
			builder.insert(0, "create table dbo." + quote(schema.getName()) + " (");
			builder.append(")");
		}
		return builder.toString();
	}


	private String quote(String name) {
		return leftQuoteSymbol() + name + rightQuoteSymbol();
	}

	/**
	 * Unlike quote, closing brackets inside the name are doubled, so "a]b" becomes "[a]]b]" and
	 * stays one identifier.
	 */
	private static String quoteName(String name) {
		return LEFT_QUOTE_SYMBOL + name.replace(RIGHT_QUOTE_SYMBOL, RIGHT_QUOTE_SYMBOL + RIGHT_QUOTE_SYMBOL) + RIGHT_QUOTE_SYMBOL;
	}

	private static String literal(String value) {
		// Single quotes are doubled, so it's becomes 'it''s' inside the SQL text.
		return "'" + value.replace("'", "''") + "'";
	}

	
	@Override
	public String getSqlType(FieldSchema schema) {
		String sqlType = getBaseSqlType(schema);
		if (!schema.acceptsNull()) {
			sqlType += " not null";
		}
		return sqlType; 
	}
	
	public String getBaseSqlType(FieldSchema schema) {
		switch (schema.getType()) {
		case STRING: 		return "varchar (" + schema.getSize() + ")";
		case TEXT: {
			// Sizes from 1 to 8000 map to varchar; a size of 0, a negative size or anything larger
			// falls back to text.
			if (schema.getSize() > 0 && schema.getSize() <= 8000) {
				return "varchar (" + schema.getSize() + ")";
			}
			return "text"; 
		}
		// ID columns auto-increment from 1 in steps of 1 and are the table's primary key.
		case ID: 			return DatabaseUtils.getIntType(schema.getSubtype()) + " identity(1,1) primary key"; 
		case DATE: 			return "datetime";
		// LOCAL_DATE is stored as an int; makeLocalDate fills such columns with yyyymmdd numbers.
		case LOCAL_DATE:	return "int";
		case DATETIME: 		return "datetime";
		case TIME: 			return "varchar(8)";
		case REFERENCE: 	return DatabaseUtils.getReferenceType(schema);
		case INTEGER:		return DatabaseUtils.getIntType(schema.getSubtype()); 
		case BOOLEAN: 		return "varchar(1)";
		case CURRENCY:		return "money";
		case BINARY:		return "image";
		// A type without a mapping fails here, before any DDL reaches the server.
		default: 			throw new RuntimeException("Type map for " + schema.getType() + " is undefined for database MSSQL.");
		}
	}

	@Override
	public void testStatement(Connection connection) throws SQLException {
		// A trivial query that throws SQLException if the connection cannot run statements.
		connection.createStatement().executeQuery("select 1");
	}

	@Override
	public String leftQuoteSymbol() {
		return LEFT_QUOTE_SYMBOL;
	}

	@Override
	public String rightQuoteSymbol() {
		return RIGHT_QUOTE_SYMBOL;
	}

	@Override
	public boolean existsTable(String tableName, Connection connection) throws SQLException {
		String sql = "select * from INFORMATION_SCHEMA.TABLES where table_type='BASE TABLE' and table_name='" + tableName + "'";
		return SqlUtils.notEmptyResult(sql, connection);
	}

	@Override
	public Collection<String> getExistentTables1(Connection connection) throws SQLException {
		return SqlUtils.getStrings("select table_name from information_schema.tables where table_type='BASE TABLE'", connection);
	}

	@Override
	public String getDropViewSql1(String viewName) {
		// The if exists guard means dropping a view that is not there does nothing instead of
		// failing.
		return "if exists ( select * from information_schema.tables where table_type='VIEW' and table_name='" + viewName + "' ) drop view " + quote(viewName);
	}

	@Override
	public String getCreateViewSqlPrefix1(String viewName, Collection<String> columns) {
		StringBuilder builder = new StringBuilder();
		// The view name is written as given; only the column names are bracket-quoted.
		builder.append("create view dbo.");
		builder.append(viewName);
		builder.append(" (");
		boolean first = true;
		for (String column : columns) {
			if (!first) {
				builder.append(", ");
			}
			builder.append(quote(column));
			first = false;
		}		
		builder.append(") as ");
		return builder.toString();
	}

	@Override
	public String getDropTableSql(String tableName) {
		// Same guard as for views, so dropping a missing table does nothing.
		return "if exists ( select * from information_schema.tables where table_type='BASE TABLE' and table_name='" + tableName + "' ) drop table dbo." + quote(tableName);
	}

	@Override
	public void renameTable(String oldTableName, String newTableName, Connection connection) throws SQLException {
		String sql = "sp_rename " + quote(oldTableName) + ", " + quote(newTableName);
		SqlUtils.execute(sql, connection);		
	}


	@Override
	public boolean supportsTransactions() {
		return true;
	}

	@Override
	public void begin1(Connection connection) throws SQLException {
		// Turning auto-commit off opens the transaction; commit1 or rollback1 must follow to turn
		// it back on.
		connection.setAutoCommit(false);
	}

	@Override
	public void commit1(Connection connection) throws SQLException {
		connection.commit();
		// Restores auto-commit so later statements on this connection each commit on their own
		// again.
		connection.setAutoCommit(true);
	}

	@Override
	public void rollback1(Connection connection) {
		try {
			// Rolls back only when a transaction is open; failures are logged, not thrown, so the
			// caller's own error handling carries on.
			if (!connection.getAutoCommit()) {
				connection.rollback();
			}
		} catch (SQLException e) {
			Log.write(e);
		} finally {
			// Runs even when the rollback failed, so the connection is returned to auto-commit
			// mode, with its own logging.
			try {
				if (!connection.getAutoCommit()) {
					connection.setAutoCommit(true);
				}
			} catch (SQLException e) {
				Log.write(e);
			}
		}
	}

	@Override
	public void shutdown1(Connection connection) {
	}


	@Override
	public String addPrimaryKey(String table) {
		return "ALTER TABLE " + quote(table) + " ADD PRIMARY KEY (\"id\")";
	}


	@Override
	public String dropPrimaryKey(String table) {
		return String.format("alter table %s drop primary key", quote(table));
	}


	@Override
	public void createIndices(DataSchema schema, Connection connection) throws SQLException {
		// The batch runs only when at least one column still needs an index.
		Multimap<String, String> tables = getColumnsForIndexing(schema, connection);
		if (tables.size() > 0) {
			createIndices(tables, connection);
		}
	}
	
	
	/**
	 * Collects, per persistent table, each non-obsolete reference column that does not already
	 * lead an index; one server lookup per table. The HashMultimap drops duplicate table and
	 * column pairs.
	 */
	private Multimap<String,String> getColumnsForIndexing(DataSchema schema, Connection connection) throws SQLException {
		Multimap<String,String> result = HashMultimap.create();
		for (ObjectSchema object : schema.getObjects()) {
			if (object.isPersistent()) {
				Collection<String> columns = getExistentIndicesColumns(object.getName(), connection);
				for (FieldSchema field : object.getFields()) {
					if (field.isReference() && !field.isObsolete() && !columns.contains(field.getName())) {
						result.put(object.getName(), field.getName());
					}
				}
			}
		}
		return result;
	}
	
	
	private Collection<String> getExistentIndicesColumns(String tableName, Connection connection) throws SQLException {
		Collection<String> result = Lists.newArrayList();
		Statement statement = null;
		try {
			statement = connection.createStatement();
			// Only the IndCol1 value of each row is read, so a column counts as indexed only when
			// it is the first column of some index.
			ResultSet resultSet = statement.executeQuery(getHelpIndexQuery(tableName));
			while (resultSet.next()) {
				result.add(resultSet.getString("IndCol1"));
			}
		} finally {
			SqlUtils.closeQuietly(statement);
		}
		return result;
	}
	
	
	private String getHelpIndexQuery(String tableName) {
		StringBuilder builder = new StringBuilder();
		builder.append("EXECUTE sp_MShelpindex ");
		builder.append(quote(tableName));
		builder.append(" , NULL, 1");
		return builder.toString();
	}
	
	
	private void createIndices(Multimap<String,String> tables, Connection connection) throws SQLException {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			for (Map.Entry<String, String> entry : tables.entries()) {
				// All CREATE INDEX statements go into one batch sent by executeBatch;
				// checkBatchResults then examines the per-statement results.
				statement.addBatch(getCreateIndexOnTableColumnQuery1(entry.getKey(), entry.getValue()));	
			}
			SqlUtils.checkBatchResults(statement.executeBatch());
		} finally {
			SqlUtils.closeQuietly(statement);
		}
	}
	
	
	@Override
	public String getCreateIndexOnTableColumnQuery1(String tableName, String columnName) {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE INDEX ");
		builder.append(leftQuoteSymbol());
		// The index name joins table and column, so table orders and column client give
		// [orders_client_idx]; the name is bracketed without doubling any bracket inside it.
		builder.append(tableName).append("_").append(columnName).append("_idx");
		builder.append(rightQuoteSymbol());
		builder.append(" ON ");
		builder.append(quote(tableName));
		builder.append("(").append(quote(columnName)).append(")");
		return builder.toString();
	}

	
	@Override
	public void createDatabase(String database, Connection connection, String charset) throws SQLException {
		// CREATE DATABASE runs only when db_id finds no database of that name, so repeated calls
		// do not fail.
		String sql = "if db_id(" + literal(database) + ") is null CREATE DATABASE " + quoteName(database);
		// An empty charset falls back to the Cyrillic_General_CI_AI collation; any other value is
		// used as the collation name.
		if (charset.isEmpty()) {
			sql = sql + " collate Cyrillic_General_CI_AI";
		} else {
			sql = sql + " collate " + charset;
		}
		SqlUtils.execute(sql, connection);
	}


	@Override
	public void createLogin(String database, String login, String password, String hosts, Connection connection) throws SQLException {
		// The login is looked up with a bound parameter first, so CREATE LOGIN runs only when no
		// login of that name exists.
		PreparedStatement query = connection.prepareStatement("select name from master.dbo.syslogins where name = ?");
		query.setString(1, login);
		ResultSet resultSet = query.executeQuery();
		if (!resultSet.next()) {
			Statement statement = connection.createStatement();
			statement.execute(
					new StringBuilder()
						.append("CREATE LOGIN ").append(quoteName(login))
						.append(" WITH PASSWORD = ").append(literal(password))
						.append(", DEFAULT_DATABASE = ").append(quoteName(database))
						.toString());
		}
		resultSet.close();
	}

	@Override
	public void createUser(String database, String login, Connection connection, String hosts) throws SQLException {
		Statement statement = connection.createStatement();
		// USE changes the connection's current database, so the principal lookup and CREATE USER
		// below apply to that database, and the connection stays on it afterwards.
		statement.execute("USE " + quoteName(database));
		PreparedStatement query = connection.prepareStatement("select name from sys.database_principals where name = ?");
		query.setString(1, login);
		ResultSet resultSet = query.executeQuery();
		if (!resultSet.next()) {
			statement.execute("CREATE USER " + quoteName(login) + " FOR LOGIN " + quoteName(login));
		}
		resultSet.close();
		// Role membership is granted on every call, whether or not the user was just created.
		statement.execute("sp_addrolemember 'db_owner', " + literal(login));
	}


	@Override
	public void flushPrivileges(Connection connection) throws SQLException {
	}

	
	@Override
	public void initConnection(Connection connection) throws SQLException {
		// Each connection passed here reads date strings in month-day-year order.
		connection.createStatement().execute("set dateformat mdy");	
	}


	@Override
	public void beforeSyncBatch(Connection connection) {
	}


	@Override
	public Optional<Integer> getLastInsertedId(String table, Connection connection) throws SQLException {
		int id = 0;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.createStatement();
			// @@identity returns the session's most recent identity value; a missing row or a NULL
			// leaves id at 0, which becomes an empty Optional.
			resultSet = statement.executeQuery("select @@identity");
			if (resultSet.next()) {
				id = resultSet.getInt(1); 
			} 
		} finally {
			SqlUtils.closeQuietly(resultSet);
			SqlUtils.closeQuietly(statement);
		}
		return id == 0 ? Optional.empty() : Optional.of(id);
	}


	@Override
	public void makeLocalDate(String table, String dateTimeColumn, String localDateColumn, Connection connection) throws SQLException {
		// Year Y, month M and day D become Y*10000 + M*100 + D, an eight-digit yyyymmdd number;
		// only rows whose local date is still 0 and whose date-time is set are updated, so
		// rerunning keeps converted rows.
		String sql = "update "
						+ quote(table) 
						+ " set "
						+ quote(localDateColumn)
						+" =    year("
						+ quote(dateTimeColumn)
						+ ") * 10000 +    month("
						+ quote(dateTimeColumn)
						+ ") * 100 +    day("
						+ quote(dateTimeColumn)
						+ ") where " 
						+ quote(localDateColumn) 
						+ " = 0 and " 
						+ quote(dateTimeColumn) 
						+ " is not null";
		SqlUtils.execute(sql, connection);
	}


	@Override
	public boolean hasColumn(String table, String column, Connection connection) throws SQLException {
		String sql = "select 1 from sys.columns where Name = '" + table + "' and Object_ID = Object_ID('dbo." + column + "')"; 
		return nonEmpty(sql, connection);
	}

	
	
	public static DatabaseConfiguration getMasterConfiguration(String host, String passw) {
		// Builds parameters for the master catalog with the sa login and the given password, under
		// the configuration name "master".
		DbParams params = new DbParams(DatabaseType.MSSQL, host, "master", "sa", passw);
		return new DatabaseConfiguration("master", params);
	}
}
