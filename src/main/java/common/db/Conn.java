/*
 * Wraps one JDBC connection per instance, opened lazily by getConnection and reused until closed.
 * Every dialect-specific SQL or admin step is delegated to a Database implementation chosen from
 * the configuration type. Factory methods build instances from a process-wide configuration or
 * from one derived for a secondary database, and they return null when the configuration is
 * invalid. Pooled instances draw from a c3p0 pool shared by every instance with the same
 * connection string, falling back to a direct DriverManager connection when the pool fails.
 * Failures are reported to an optional static ConnectionErrorDisplay, while begin and
 * insideTransaction reopen a broken connection and retry.
 */
package common.db;

import com.google.common.collect.Lists;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import common.base.ExceptionalConsumer;
import common.base.util.Log;
import common.db.impl.H2;
import common.db.impl.MSSQL;
import common.db.impl.MariaDB;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.net.SocketException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public final class Conn implements AutoCloseable, SqlQuoting {
  /**
   * Upper bound on connections in each shared c3p0 pool.
   */
  private static final int MAX_POOL_SIZE = 64;
  /**
   * Built by the dialect on first use and then reused; volatile so other threads see it once set.
   */
  private volatile String connectionString;
  /**
   * Process-wide default read by the no-argument factories; guarded by the class lock.
   */
  private static DatabaseConfiguration configuration;
  private final DatabaseConfiguration conf;
  private final Database db;
  private final boolean pooled;
  /**
   * When set, a pool checkout gives up after 2000 ms.
   */
  private final boolean exploding;
  private static final Logger log = Logger.getLogger(Conn.class);
  /**
   * Time of the last error popup, used to show at most one per ten seconds; zero means none has
   * been shown yet.
   */
  private static volatile long lastConnectionErrorTime = 0;
  private static final int TEN_SECONDS = 10 * 1000;
  /**
   * Debug counter, updated only while DEBUG is on and only for the main configuration.
   */
  private static volatile int openConnections = 0;
  private static boolean DEBUG = false;

  private Conn(DatabaseConfiguration conf, Database db, boolean pooled, boolean exploding) {
    this.conf = conf;
    this.db = db;
    this.pooled = pooled;
    this.exploding = exploding;
    try {
      // A driver loading failure is logged and shown but not thrown, so the instance is still
      // built and fails later when connecting.
      loadDriver();
    } catch (Exception e) {
      Log.handleException(log, e);
      showError("Driver loading error");
    }
  }

  public static Conn create() {
    return create(getConfiguration());
  }

  public static Conn createPooled() {
    // Pooled and exploding, so checkouts wait at most 2000 ms.
    return create(getConfiguration(), true, true);
  }

  public static Conn create(DatabaseConfiguration configuration) {
    return create(configuration, false, false);
  }

  /**
   * Targets database d, derived from the global configuration.
   */
  public static Conn create(Databases d) {
    return create(createConfiguration(getConfiguration(), d));
  }

  public static Conn create(DatabaseConfiguration configuration, Databases d) {
    return create(createConfiguration(configuration, d), false, false);
  }

  private static Database getDatabaseInst(DbParams params) {
    return switch (params.type) {
      case H2 -> new H2();
      case MSSQL -> new MSSQL();
      case MariaDB -> new MariaDB();
      default -> throw new IllegalArgumentException("Database instance is not mapped for " + params.type);
    };
  }

  public static Conn create(DatabaseConfiguration configuration, boolean pooled, boolean exploding) {
    // Returns null rather than throwing when the configuration is missing or invalid, so callers
    // must check.
    if (!isValidDbConf(configuration)) return null;
    Database database = getDatabaseInst(configuration.params);
    Conn newConn = new Conn(configuration, database, pooled, exploding);
    if (DEBUG && configuration.isMain()) {
      openConnections++;
      System.out.println("Created. Open = " + openConnections);
    }
    return newConn;
  }

  public static Conn createForChangelog() {
    return createForChangelog(getConfiguration());
  }

  public static Conn createForChangelog(DatabaseConfiguration configuration) {
    return create(createConfiguration(configuration, Databases.Changelog));
  }

  public synchronized static void setConfiguration(DatabaseConfiguration conf) {
    configuration = conf;
  }

  public synchronized static DatabaseConfiguration getConfiguration() {
    return configuration;
  }

  public static boolean isValidDbConfigurationAvailable() {
    return isValidDbConf(getConfiguration());
  }

  private static boolean isValidDbConf(DatabaseConfiguration configuration) {
    return configuration != null && configuration.isValid();
  }

  public String getConnectionString() {
    if (connectionString == null) {
      connectionString = db.getConnectionString(conf.params);
    }
    return connectionString;
  }

  protected void loadDriver() throws Exception {
    if (db != null) {
      db.loadDriver();
    }
  }

  public void executeBeforeSyncBatch() throws SQLException {
    db.beforeSyncBatch(getConnection());
  }

  public void test() throws SQLException {
    // Opens a fresh direct connection that bypasses both the pool and the cached connection, and
    // closes it after the dialect's test statement.
    try (Connection connection = DriverManager.getConnection(getConnectionString())) {
      db.testStatement(connection);
    }
  }

  /**
   * Returns null on success; otherwise it returns a fixed text for an empty connection string or
   * the SQLException message.
   */
  public String testConnection() {
    String result = null;
    String chain = getConnectionString();
    if ("".equals(chain)) {
      result = "connection string isn't inited";
    } else {
      try {
        test();
      } catch (SQLException e) {
        result = e.getMessage();
      }
    }
    return result;
  }

  public boolean checkConnection() {
    return testConnection() == null;
  }

  @Override
  public String quote(String name) {
    return db.leftQuoteSymbol() + name + db.rightQuoteSymbol();
  }

  public StringBuilder quote(StringBuilder sb, String name) {
    return sb.append(db.leftQuoteSymbol()).append(name).append(db.rightQuoteSymbol());
  }

  /**
   * Appends the quoted name to sb and returns an empty string, so the call can sit inside a string
   * concatenation while it writes into the builder.
   */
  public String q(String name, StringBuilder sb) {
    quote(sb, name);
    return "";
  }

  public boolean existsTable(String tableName) throws SQLException {
    return db.existsTable(tableName, getConnection());
  }

  public Collection<String> getExistentTables() throws SQLException {
    return db.getExistentTables1(getConnection());
  }

  /**
   * A BatchUpdateException is absorbed and its per-statement counts are inspected instead. An
   * SQLException carrying its message is thrown only if some count equals EXECUTE_FAILED: counts
   * {1, EXECUTE_FAILED, 1} throw, while {1, 1} return normally.
   */
  public void executeBatch(Statement statement) throws SQLException {
    boolean success = true;
    String errorMessage = "";
    int[] updateCounts;
    try {
      updateCounts = statement.executeBatch();
    } catch (BatchUpdateException e) {
      updateCounts = e.getUpdateCounts();
      errorMessage += e.getMessage() + "\n";
    }
    for (int i = 0; i < updateCounts.length; i++) {
      if (updateCounts[i] == Statement.EXECUTE_FAILED) {
        success = false;
        break;
      }
    }
    if (!success) {
      throw new SQLException(errorMessage);
    }
  }

  public Connection createConnection() throws SQLException {
    String chain = getConnectionString();
    // An empty URL shows an error and returns null instead of throwing.
    if ("".equals(chain)) {
      showError("No database configuration");
      log.fatal("ConnectionString wasn't initialized before calling createConnection().");
      return null;
    }
    try {
      Connection connection = pooled ? getPooledConnection() : getNewConnection();
      // The dialect's per-connection setup runs for both pooled and direct connections.
      db.initConnection(connection);
      return connection;
    } catch (SQLException e) {
      //Do not show the error popup too often.
      if (lastConnectionErrorTime == 0 || System.currentTimeMillis() - lastConnectionErrorTime > TEN_SECONDS) {
        // Failures at 0 s, 4 s and 12 s show a popup only at 0 s and 12 s, because 4 s is within
        // ten seconds of the last popup; the exception is rethrown every time.
        showError("Database connection error");
        Log.handleException(log, e);
        lastConnectionErrorTime = System.currentTimeMillis();
      }
      throw e;
    }
  }

  /**
   * One pool per connection string for the whole process, guarded by the Conn class lock; the
   * exploding setting of whichever instance creates a pool applies to every later user of it.
   */
  private static final Map<String, DataSource> dataSources = new HashMap<>(1);
  /**
   * The single connection held by this instance; null or closed means the next getConnection opens
   * another.
   */
  private Connection connection;

  private Connection getPooledConnection() throws SQLException {
    DataSource dataSource;
    // Lookup and creation share one lock, so concurrent callers never build two pools for one URL.
    synchronized (Conn.class) {
      String connectionString = getConnectionString();
      dataSource = dataSources.get(connectionString);
      if (dataSource == null) {
        dataSource = createPooledDatasource(connectionString);
        dataSources.put(connectionString, dataSource);
      }
    }
    try {
      return dataSource.getConnection();
    } catch (SQLException e) {
      Log.write("Pool error: " + e.getMessage(), e);
      // If checkout fails, falls back to an unpooled connection, which closeConnection later
      // closes outright.
      return getNewConnection();
    }
  }

  private Connection getNewConnection() throws SQLException {
    return DriverManager.getConnection(getConnectionString());
  }

  private DataSource createPooledDatasource(String connectionString) throws SQLException {
    ComboPooledDataSource cpds = new ComboPooledDataSource();
    cpds.setMaxPoolSize(MAX_POOL_SIZE);
    if (exploding) {
      cpds.setCheckoutTimeout(2000);
    }
    cpds.setJdbcUrl(connectionString);
    return cpds;
  }

  /**
   * Do not call this method externally!
   * Use try-with-resources construct.
   * It will free connection if part of pool.
   * It will close connection if standalone connection.
   */
  public synchronized Connection getConnection() throws SQLException {
    // Reopens when the held connection was closed, including by closeConnectionQuietly during a
    // restore.
    if (connection == null || connection.isClosed()) {
      connection = createConnection();
    }
    return connection;
  }

  public static void close(Conn connection) {
    if (connection != null) {
      connection.closeConnection();
    }
  }

  public synchronized void closeConnection() {
    if (DEBUG && conf.isMain()) {
      openConnections--;
      System.out.println("Closed. Open = " + openConnections);
    }
    try {
      // For a pooled connection, close hands it back to the pool; for a direct one it ends the
      // session.
      if (connection != null) {
        connection.close();
      }
    } catch (SQLException e) {
      Log.write(e);
    } finally {
      // Cleared even if close fails, so the next getConnection opens a new connection.
      connection = null;
    }
  }

  public void dropTable(String tableName) throws SQLException {
    Statement statement = null;
    try {
      statement = createStatement();
      statement.execute(db.getDropTableSql(tableName));
    } finally {
      SqlUtils.closeQuietly(statement);
    }
  }

  public Statement createStatement() throws SQLException {
    return getConnection().createStatement();
  }

  /**
   * Reports a transaction as open when auto-commit is off. If that check throws, the connection is
   * dropped and the check is retried once on a new one; a second failure propagates.
   */
  public boolean insideTransaction() throws SQLException {
    try {
      return isInsideTransaction();
    } catch (SQLException e) {
      resetConnection();
      return isInsideTransaction();
    }
  }

  private synchronized void resetConnection() {
    if (connection == null) {
      return;
    }
    closeConnectionQuietly();
    connection = null;
  }

  /**
   * The field is left set; getConnection later sees the closed connection and replaces it. Close
   * errors are ignored.
   */
  private void closeConnectionQuietly() {
    try {
      if (!connection.isClosed())
        connection.close();
    } catch (SQLException ignored) {}
  }

  private boolean isInsideTransaction() throws SQLException {
    return !getConnection().getAutoCommit();
  }

  public void begin() throws SQLException {
    boolean repeat = true;
    // Retries only while each failure is recognised as a lost connection and the connection is
    // restored; any other error is rethrown.
    while (repeat) {
      repeat = false;
      try {
        db.begin1(getConnection());
      } catch (SQLException e) {
        if (tryToFixConnectionError(e)) {
          repeat = true;
        } else {
          throw e;
        }
      }
    }
  }

  public void commit() throws SQLException {
    db.commit1(getConnection());
  }

  public void rollback() {
    // Errors are logged rather than thrown.
    try {
      db.rollback1(getConnection());
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  public void shutdown() {
    try {
      db.shutdown1(getConnection());
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return getConnection().prepareStatement(sql);
  }

  public boolean tryToFixConnectionError(SQLException e) {
    // A lost connection is recognised by exact messages: a socket write reset, closed-connection
    // texts, or the MariaDB substrings checked below. Any other error returns false without
    // touching the connection.
    boolean connectionError =
            e != null
                    && (isMariaDbConnError(e)
                    || e.getCause() instanceof SocketException
                    && "Connection reset by peer: socket write error".equals(e.getCause().getMessage())
                    || "Invalid state, the Connection object is closed.".equals(e.getMessage())
                    || "You can't operate on a closed Connection!!!".equals(e.getMessage()));
    if (connectionError) {
      return tryToRestore();
    }
    return false;
  }

  private boolean isMariaDbConnError(SQLException e) {
    String message = e.getMessage();
    return message != null && (message.contains("Connection is closed") || message.contains("Socket error"));
  }

  /**
   * Closes the current connection and lets getConnection open a new one. Success means a non-null
   * open connection; otherwise the display is told the connection was lost.
   */
  private boolean tryToRestore() {
    closeConnectionQuietly();
    Connection restored = null;
    boolean ok = false;
    try {
      if ((restored = getConnection()) != null) {
        ok = !restored.isClosed();
      }
    } catch (SQLException ignored) {}
    if (restored != null && ok) {
      return true;
    }
    notifyConnectionLost();
    return false;
  }

  public boolean isHSQLDB() {
    // Matches on the dialect class name, so only a class whose name contains HSQLDB qualifies.
    String name = db.getClass().getName();
    return name.contains("HSQLDB");
  }

  /**
   * Reruns the dialect's connection setup on the held connection; on failure the connection is
   * dropped so the next use reopens it.
   */
  public void check() {
    try {
      db.initConnection(getConnection());
    } catch (SQLException e) {
      resetConnection();
    }
  }

  @Override
  public void close() {
    closeConnection();
  }

  public void makeLocalDate(String table, String sourceColumn, String resultColumn) throws SQLException {
    db.makeLocalDate(table, sourceColumn, resultColumn, getConnection());
  }

  public boolean hasColumn(String tableName, String columnName) throws SQLException {
    return db.hasColumn(tableName, columnName, getConnection());
  }

  private static ConnectionErrorDisplay errorDisplay;

  public static synchronized void setConnectionErrorDisplay(ConnectionErrorDisplay errorDisplay) {
    Conn.errorDisplay = errorDisplay;
  }

  private static synchronized void notifyConnectionLost() {
    if (errorDisplay != null) {
      errorDisplay.showConnectionLost(false);
    }
  }

  /**
   * Rolls back before enabling auto-commit because, under JDBC, switching auto-commit on inside a
   * transaction commits it; pending work is discarded instead. Errors are logged.
   */
  public void restoreAutoCommit() {
    try {
      if (!getConnection().getAutoCommit()) {
        getConnection().rollback();
        getConnection().setAutoCommit(true);
      }
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  public int getLastInsertedID(String entityName) throws SQLException {
    // Raw Optional from the dialect; a present value is cast to int, otherwise SqlUtils computes
    // the id.
    Optional lastInsertedId = db.getLastInsertedId(entityName, getConnection());
    if (lastInsertedId.isPresent()) {
      return (int) lastInsertedId.get();
    }
    return SqlUtils.getLastInsertedId(entityName, this);
  }

  /**
   * @return queries creating indices on the reference fields of the object
   */
  public Collection<String> getIndicesCreatingQueriesForNewObject(ObjectSchema newObject) {
    // Obsolete objects get no indices; otherwise there is one statement per non-obsolete reference
    // field.
    if (newObject.isObsolete())
      return Collections.emptyList();
    Collection<String> indicesQueries = Lists.newArrayList();
    for (FieldSchema field : newObject.getFields()) {
      if (field.isReference() && !field.isObsolete()) {
        indicesQueries.add(db.getCreateIndexOnTableColumnQuery1(newObject.getName(), field.getName()));
      }
    }
    return indicesQueries;
  }

  public String getCreateIndexSql(String indexName, ObjectSchema object) {
    StringBuilder sb = new StringBuilder();
    sb.append("create index ");
    sb.append(quote(indexName));
    sb.append(" ").append("on");
    sb.append(" ").append(quote(object.getName()));
    sb.append(" (");
    boolean first = true;
    // For index ix on table T with columns a and b this yields create index [ix] on [T] ([a],
    // [b]), with the dialect's quote symbols in place of brackets.
    for (String column : object.getIndices().get(indexName)) { //columns of the index
      if (!first) sb.append(", ");
      first = false;
      sb.append(quote(column));
    }
    sb.append(")");
    return sb.toString();
  }

  public String getDropIndexSql(String indexName, ObjectSchema object) {
    StringBuilder sb = new StringBuilder();
    // Yields drop index [T].[ix], table-qualified, with dialect quotes.
    sb.append("drop index ");
    sb.append(quote(object.getName()));
    sb.append(".");
    sb.append(quote(indexName));
    return sb.toString();
  }

  public DatabaseConfiguration conf() {
    return conf;
  }

  public static Conn createForArchive() {
    return createForArchive(getConfiguration());
  }

  public static Conn createForArchive(DatabaseConfiguration configuration) {
    return create(createConfiguration(configuration, Databases.Archive));
  }

  private static DatabaseConfiguration createConfiguration(DatabaseConfiguration configuration, Databases d) {
    // Type, host and credentials are kept, while the catalog and configuration name are mapped
    // through d.getName.
    DbParams params = new DbParams(configuration.type(), configuration.host(), d.getName(configuration.catalog()), configuration.user(), configuration.password());
    return new DatabaseConfiguration(d.getName(configuration.name), params);
  }

  public String lquote() {
    return db.leftQuoteSymbol();
  }

  public String rquote() {
    return db.rightQuoteSymbol();
  }

  public String quoteAll(String s) {
    // Converts the bracketed field names written by Conditions into dialect quoting, e.g. [id] = 5
    // becomes "id" = 5 when both quote symbols are a double quote.
    return s.replace("[", lquote()).replace("]", rquote());
  }

  public void renameTable(String oldName, String newName) throws SQLException {
    db.renameTable(oldName, newName, getConnection());
  }

  public String getCreateTableSql(ObjectSchema schema) {
    return db.getCreateTableSql(schema);
  }

  public String getDropTableSql(String name) {
    return db.getDropTableSql(name);
  }

  public String getDropViewSql(String name) {
    return db.getDropViewSql1(name);
  }

  public String getCreateIndexOnTableColumnQuery(String table, String column) {
    return db.getCreateIndexOnTableColumnQuery1(table, column);
  }

  public String getSqlType(FieldSchema field) {
    return db.getSqlType(field);
  }

  public String getCreateViewSqlPrefix(String name, Collection<String> columns) {
    return db.getCreateViewSqlPrefix1(name, columns);
  }

  public void createDatabase(String name, String collation) throws SQLException {
    db.createDatabase(name, getConnection(), collation);
  }

  public void createLogin(String entity, String password, String catalog) throws SQLException {
    db.createLogin(entity, password, catalog, conf.host(), getConnection());
  }

  public void createUser(String entity, String catalog) throws SQLException {
    db.createUser(entity, catalog, getConnection(), conf.host());
  }

  public void flushPrivileges() throws SQLException {
    db.flushPrivileges(getConnection());
  }

  /**
   * Receives connection problem notices; while none is set, showError and notifyConnectionLost do
   * nothing.
   */
  public interface ConnectionErrorDisplay {

    void showConnectionLost(boolean showConfigSettingsBtn);

    void showError(String errorMsg);
  }

  private synchronized static void showError(String msg) {
    if (errorDisplay != null) {
      errorDisplay.showError(msg);
    }
  }

  public String getConfigurationName() {
    return conf.name;
  }

  public String dropPrimaryKey(String primaryKeyName) {
    return db.dropPrimaryKey(primaryKeyName);
  }

  public String addPrimaryKey(String columnDefinition) {
    return db.addPrimaryKey(columnDefinition);
  }

  public static void execute(ExceptionalConsumer<Conn> consumer) throws Exception {
    // Uses the global configuration, and the connection is closed when the consumer returns or
    // throws. If create returns null, the consumer receives null and nothing is closed.
    try (Conn conn = create()) {
      consumer.accept(conn);
    }
  }
}
