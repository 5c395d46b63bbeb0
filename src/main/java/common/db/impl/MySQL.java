/*
 * Generates MySQL-specific JDBC settings and SQL for the shared Database contract: connection
 * URLs, column types, DDL for tables, views and indexes, and statements that set up databases and
 * users. Identifiers go through quote() and string values through literal() before they are joined
 * into SQL text. Index creation reads each table's existing index columns, then sends create index
 * statements for unindexed reference fields in one batch. begin1 turns auto-commit off, and
 * commit1 or rollback1 must follow to turn it back on; user accounts are bound to the caller's
 * host.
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
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class MySQL implements Database {

    /**
     * Backtick used on both sides of identifier quoting; it is also the character that quote()
     * doubles inside names.
     */
    private static final String QUOTE_SYMBOL = "`";

    @Override
    public String getConnectionString(DbParams params) {
        // Host and catalog are both required; when either is empty the method returns an empty
        // string instead of throwing.
        if (StringUtils.isEmpty(params.host) || StringUtils.isEmpty(params.catalog)) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("jdbc:mysql://");
        sb.append(params.host).append("/").append(params.catalog);
        sb.append("?useUnicode=true&characterEncoding=utf8");

        if (StringUtils.notEmpty(params.user)) {
            sb.append("&user=").append(params.user);
        }

        if (StringUtils.notEmpty(params.password)) {
            sb.append("&password=").append(params.password);
        }

        return sb.toString();
    }

    @Override
    public void loadDriver() throws ClassNotFoundException {
        // Loading the class by name lets DriverManager resolve jdbc:mysql URLs; it throws
        // ClassNotFoundException when the driver is not on the classpath.
        Class.forName("com.mysql.jdbc.Driver");
    }

    /**
     * Doubling each backtick inside the name keeps it from closing the quoted identifier early;
     * for example a`b becomes `a``b`.
     */
    private String quote(final String s) {
        return leftQuoteSymbol() + s.replace(QUOTE_SYMBOL, QUOTE_SYMBOL + QUOTE_SYMBOL) + rightQuoteSymbol();
    }

    /**
     * Backslashes are doubled first and single quotes second, so O'Brien becomes 'O''Brien' and
     * a\b becomes 'a\\b'.
     */
    private static String literal(final String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public String getCreateTableSql(ObjectSchema schema) {
        // Stays empty when every field is obsolete or there are none, and then the method returns
        // an empty string instead of an invalid create statement.
        final StringBuilder sbFields = new StringBuilder();

        // trying to build fields of schema
        for (FieldSchema field : schema.getFields()) {
            // skipping obsolete fields
            if (field.isObsolete()) {
                continue;
            }

            // separating fields by comma
            StringUtils.comma(sbFields);

            // building the field
            sbFields.append(quote(field.getName())).append(" ").append(getSqlType(field)).append(field.getSqlDefault());
        }

        // building the creation statement
        final StringBuilder sb = new StringBuilder();
        // Each column is written as quoted name, mapped type, then the field's getSqlDefault text,
        // and the table is declared with charset utf8.
        if (sbFields.length() != 0) {
            sb.append("create table ");
            sb.append(quote(schema.getName()));
            sb.append(" (");
            sb.append(sbFields.toString());
            sb.append(")");
            sb.append(" default charset=utf8");
        }

        return sb.toString();
    }

    @Override
    public String getSqlType(FieldSchema schema) {
        String res = "";

        FieldType type = schema.getType();

        if (type == FieldType.STRING) {
            // A size of zero, or one above 8000, falls back to text. Example: size 100 gives
            // varchar(100); size 10000 gives text.
            if (schema.getSize() == 0 || schema.getSize() > 8000) {
                res = "text";
            } else {
                res = "varchar(" + schema.getSize() + ")";
            }
        } else if (type == FieldType.ID) {
            // The integer width comes from the subtype through DatabaseUtils, and the column also
            // becomes the auto-increment primary key.
            res = DatabaseUtils.getIntType(schema.getSubtype()) + " auto_increment primary key";
        } else if (type == FieldType.REFERENCE) {
            res = DatabaseUtils.getReferenceType(schema);
        } else if (type == FieldType.INTEGER) {
            res = DatabaseUtils.getIntType(schema.getSubtype());
        } else if (type == FieldType.BOOLEAN) {
            // Booleans are stored as a one-character string, not as a numeric type.
            res = "varchar(1)";
        } else if (type == FieldType.BINARY) {
            res = "longblob";
        } else if (type == FieldType.DATE) {
            res = "date";
        } else if (type == FieldType.LOCAL_DATE) {
            // LOCAL_DATE is stored in a plain int column, not in a date type.
            res = "int";
        } else if (type == FieldType.DATETIME) {
            res = "datetime";
        } else if (type == FieldType.TIME) {
            res = "varchar(8)";
        } else if (type == FieldType.TEXT) {
            res = "text";
        } else if (schema.getType() == FieldType.CURRENCY) {
            res = "decimal(14,4)";
        } else {
            // Any FieldType without a branch here stops DDL generation with an unchecked
            // exception.
            throw new RuntimeException("Type map for " + type + " is undefined for database MySQL.");
        }

        // Added after every mapped type, including ID; a TEXT field that rejects null becomes text
        // not null.
        if (!schema.acceptsNull()) {
            res += " not null";
        }

        return res;
    }

    @Override
    public void testStatement(Connection connection) throws SQLException {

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
    public boolean existsTable(String tableName, Connection connection) throws SQLException {
        // The table name acts as a LIKE pattern, where _ and % are wildcards; literal() escapes
        // only quotes and backslashes.
        return SqlUtils.notEmptyResult("show tables like " + literal(tableName), connection);
    }

    @Override
    public Collection<String> getExistentTables1(Connection connection) throws SQLException {
        // Each row of show tables is read as one string, giving the table names of the current
        // database.
        return SqlUtils.getStrings("show tables", connection);
    }

    @Override
    public void initConnection(Connection connection) throws SQLException {

    }

    @Override
    public void beforeSyncBatch(Connection connection) {

    }

    @Override
    public String getDropViewSql1(String viewName) {
        final StringBuilder sb = new StringBuilder();
        sb.append("drop view if exists ");
        sb.append(quote(viewName));
        return sb.toString();
    }

    @Override
    public String getCreateViewSqlPrefix1(String viewName, Collection<String> fields) {
        final StringBuilder sb = new StringBuilder();
        sb.append("create view ");
        sb.append(quote(viewName));
        sb.append(" (");

        boolean first = true;
        for (final String PK : fields) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(quote(PK));
        }

        sb.append(") as ");

        return sb.toString();
    }

    @Override
    public String getDropTableSql(String tableName) {
        return "drop table if exists " + quote(tableName);
    }

    @Override
    public void renameTable(String oldName, String newName, Connection connection) throws SQLException {
        SqlUtils.execute("rename table " + quote(oldName) + " to " + quote(newName), connection);
    }

    @Override
    public boolean supportsTransactions() {
        return true;
    }

    @Override
    public String addPrimaryKey(String tableName) {
        // Only builds the text for the caller to run; the key column id is fixed.
        return "ALTER TABLE " + quote(tableName) + " ADD PRIMARY KEY (\"id\")";
    }

    @Override
    public String dropPrimaryKey(String tableName) {
        // Returns null, so callers get no statement for dropping a primary key here.
        return null;
    }

    @Override
    public void createIndices(DataSchema schema, Connection connection) throws SQLException {
        // Missing indexes are collected first, and a statement is created only when at least one
        // is missing.
        final Multimap<String, String> map = getIndicesToCreate(schema, connection);
        if (map.size() > 0) {
            createIndices(map, connection);
        }
    }

    private Multimap<String, String> getIndicesToCreate(DataSchema schema, Connection connection) throws SQLException {
        // HashMultimap keeps each table and column pair once, so repeated field names add no
        // second index.
        final Multimap<String, String> map = HashMultimap.create();
        for (ObjectSchema object : schema.getObjects()) {
            if (!object.isPersistent()) {
                continue;
            }
            final String tableName = object.getName();
            // A column that appears in any existing index, including the primary key or part of a
            // composite index, counts as indexed and is skipped.
            final Collection<String> existentColumns = getExistentIndicesColumns(tableName, connection);
            for (FieldSchema field : object.getFields()) {
                // Only live reference fields receive indexes.
                if (field.isReference() && !field.isObsolete() && !existentColumns.contains(field.getName())) {
                    map.put(tableName, field.getName());
                }
            }
        }
        return map;
    }

    private Collection<String> getExistentIndicesColumns(final String tableName, Connection connection) throws SQLException {
        final Collection<String> res = Lists.newArrayList();
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(getHelpIndexQuery(tableName));
            while (resultSet.next()) {
                final String col = resultSet.getString("Column_name");
                res.add(col);
            }
        } finally {
            // The result set is closed before its statement, and both closes run even when the
            // query or a row read throws.
            SqlUtils.closeQuietly(resultSet);
            SqlUtils.closeQuietly(statement);
        }
        return res;
    }

    private String getHelpIndexQuery(String tableName) {
        final StringBuilder sb = new StringBuilder();
        sb.append("show indexes from ");
        sb.append(quote(tableName));
        return sb.toString();
    }

    private void createIndices(Multimap<String, String> multimap, Connection connection) throws SQLException {
        Statement statement = null;
        try {
            // Every create index statement goes into one batch; checkBatchResults receives the
            // update counts, and finally closes the statement whether or not the batch fails.
            statement = connection.createStatement();
            for (Map.Entry<String, String> entry : multimap.entries()) {
                final String indexQuery = getCreateIndexOnTableColumnQuery1(entry.getKey(), entry.getValue());
                statement.addBatch(indexQuery);
            }
            SqlUtils.checkBatchResults(statement.executeBatch());
        } finally {
            SqlUtils.closeQuietly(statement);
        }
    }

    @Override
    public String getCreateIndexOnTableColumnQuery1(String table, String column) {
        final StringBuilder sb = new StringBuilder();
        sb.append("create index ");
        // The index name is table_column_idx inside backticks, built without doubling backticks;
        // table orders and column customer give `orders_customer_idx`.
        sb.append(leftQuoteSymbol()).append(table).append("_").append(column).append("_idx").append(rightQuoteSymbol());
        sb.append(" on ").append(quote(table)).append(" (").append(quote(column)).append(")");
        return sb.toString();
    }

    @Override
    public void begin1(Connection connection) throws SQLException {
        // Starts a transaction by turning auto-commit off; commit1 or rollback1 must be called
        // afterwards to turn it back on.
        connection.setAutoCommit(false);
    }

    @Override
    public void commit1(Connection connection) throws SQLException {
        // If commit throws, auto-commit stays off and the exception reaches the caller.
        connection.commit();
        connection.setAutoCommit(true);
    }

    @Override
    public void rollback1(Connection connection) {
        try {
            // Never throws: each failure is logged, and finally still tries to restore
            // auto-commit.
            connection.rollback();
        } catch (final SQLException e) {
            Log.write(e);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (final SQLException e) {
                Log.write(e);
            }
        }
    }

    @Override
    public void shutdown1(Connection connection) {

    }

    @Override
    public void createDatabase(String databaseName, Connection connection, String options) throws SQLException {
        // IF NOT EXISTS makes a repeated call do nothing when the database already exists; the
        // options argument is ignored.
        SqlUtils.execute("CREATE DATABASE IF NOT EXISTS " + quote(databaseName), connection);
    }

    @Override
    public void createLogin(String databaseName, final String user, final String password, String host, Connection connection) throws SQLException {
        // The lookup matches by user name only, so an existing account for any host prevents
        // creation for this host.
        final String checkIfUserExistsQuery = "select " + quote("user") + " from mysql.user where " + quote("user") + " = " + literal(user);
        if (SqlUtils.isEmptyResult(checkIfUserExistsQuery, connection)) {
            // Unlike a '%' account, this one is bound to the host passed in, and no SSL
            // requirement is added.
            SqlUtils.execute("CREATE USER " + literal(user) + "@" + literal(host) + " IDENTIFIED BY " + literal(password), connection);
        }
    }

    @Override
    public void createUser(String databaseName, String user, Connection connection, String host) throws SQLException {
        // The user and host pair must match the one createLogin used, or the grant targets a
        // different account.
        SqlUtils.execute("GRANT ALL PRIVILEGES ON " + quote(databaseName) + ".* TO " + literal(user) + "@" + literal(host), connection);
    }

    @Override
    public void flushPrivileges(Connection connection) throws SQLException {
        SqlUtils.execute("flush privileges", connection);
    }

    @Override
    public Optional<Integer> getLastInsertedId(String tableName, Connection connection) throws SQLException {
        // Always empty, so no generated key is available through this method.
        return Optional.empty();
    }

    @Override
    public void makeLocalDate(String table, String column, String primaryKey, Connection connection) throws SQLException {
        // Always throws an SQLException for every input.
        throw new SQLException("Not implemented");

    }

    @Override
    public boolean hasColumn(String columnName, String tableName, Connection connection) {
        // columns are not checked, every column is reported as present
        return true;
    }

    public static  DatabaseConfiguration getMasterConfiguration(String host, String password) {
        // The user is always root and the catalog always mysql; only host and password vary.
        final DbParams master = new DbParams(DatabaseType.MySQL, host, "mysql", "root", password);
        return new DatabaseConfiguration("mysql", master);
    }
}
