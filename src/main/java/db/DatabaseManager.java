/*
 * Brings the main, changelog, archive and files databases in line with their data schemas, and
 * decides at startup which database the application opens. sync first synchronizes the main
 * connection's structure and registers object names. It then opens separate connections for the
 * changelog, the archive and, for non-embedded configurations, the files database, and
 * synchronizes each of them inside a transaction that is rolled back on SQLException. On the
 * changelog path, object and field names are also written to its objects and fields tables,
 * inserting only names not already present. initialize fills table contents, and markLastSync
 * stamps the config table so that later startups can tell whether synchronization is due.
 */
package db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.Databases;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import core.AppCore;
import core.KernelApplication;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import org.jdesktop.application.Application;

import util.Log;
import util.Messenger;
import util.sql.SQL;
import util.sql.SQLInsertBuilder;
import util.sql.SqlUpdate;

public class DatabaseManager {
    /**
     * Hands content initialization to TableInitializer; the callers shown run sync first, so the
     * tables already exist when they are filled.
     */
    public static void initialize(Conn conn) throws SQLException {
        new TableInitializer(conn).initTables();
    }

    public static void sync(Conn conn) throws SQLException {
        // Structure is synchronized first; indexObjects then reads and inserts into the objects
        // table over this same connection.
        new DatabaseSynchronizer(DataSchema.self(), conn).synchronize();
        indexObjects(DataSchema.self(), conn);
        syncChangelog(conn);
        syncArchive(conn);
        // Embedded configurations skip the separate files database.
        if (!conn.conf().isEmbedded()) {
            syncFiles(conn.conf());
        }
    }

    public static void syncChangelog(Conn conn) throws SQLException {
        // Opens a dedicated changelog connection from the main configuration; a null result is
        // treated as nothing to do.
        internalSyncChangelog(Conn.createForChangelog(conn.conf()));
    }

    private static void internalSyncChangelog(Conn changelogConnection) throws SQLException {
        if (changelogConnection == null) {
            return;
        }
        try {
            // An unreachable changelog database is skipped without error, and the connection is
            // still closed in finally.
            if (changelogConnection.checkConnection()) {
                DataSchema dataSchema = ((KernelApplication) Application.getInstance()).getChangelogManager().getDataSchema();
                // An empty changelog schema means there is nothing to create, so no transaction is
                // opened.
                if (dataSchema.getObjects().size() > 0) {
                    // Structure changes and name indexing are grouped in one transaction and
                    // rolled back together on SQLException.
                    changelogConnection.begin();
                    new DatabaseSynchronizer(dataSchema, changelogConnection).synchronize();
                    indexObjectsAndFields(dataSchema, changelogConnection);
                    changelogConnection.commit();
                }
            }
        } catch (SQLException e) {
            changelogConnection.rollback();
            Log.write(e);

            // The rethrown exception carries only the message and not the original cause; the full
            // trace has already been logged just above.
            SQLException sqlException = new SQLException(e.getMessage());
            sqlException.fillInStackTrace();
            throw sqlException;
        } finally {
            // Runs on success and on failure alike, restoring auto-commit before the connection is
            // closed.
            changelogConnection.restoreAutoCommit();
            Conn.close(changelogConnection);
        }
    }

    public static void indexObjects(DataSchema schema, Conn conn) throws SQLException {
        // Reads the names already stored and batch-inserts only the missing ones, so repeated
        // syncs add no duplicates; with {users, config} stored and objects {users, config,
        // orders}, only orders is inserted.
        Set<String> existingObjects = getIndexedNames("objects", conn, schema);
        Set<String> objectsToBeIndexed = Sets.newHashSet();
        for (ObjectSchema objectSchema : DataSchema.self()) {
            if (!existingObjects.contains(objectSchema.getName())) {
                objectsToBeIndexed.add(objectSchema.getName());
            }
        }
        indexNames(objectsToBeIndexed, "objects", conn, schema);
    }

    /**
     * Like indexObjects, but also fills the fields table; field names are gathered across all
     * objects into one set, so a name shared by two objects is inserted once.
     */
    private static void indexObjectsAndFields(DataSchema changelogDataSchema, Conn changelogConn) throws SQLException {
        Set<String> existingObjects = getIndexedNames("objects", changelogConn, changelogDataSchema);
        Set<String> existingFields = getIndexedNames("fields", changelogConn, changelogDataSchema);
        Set<String> objectsToBeIndexed = Sets.newHashSet();
        Set<String> fieldsToBeIndexed = Sets.newHashSet();
        for (ObjectSchema objectSchema : DataSchema.self()) {
            if (!existingObjects.contains(objectSchema.getName())) {
                objectsToBeIndexed.add(objectSchema.getName());
            }
            for (FieldSchema fieldSchema : objectSchema.getFields()) {
                if (!existingFields.contains(fieldSchema.getName())) {
                    fieldsToBeIndexed.add(fieldSchema.getName());
                }
            }
        }
        indexNames(objectsToBeIndexed, "objects", changelogConn, changelogDataSchema);
        indexNames(fieldsToBeIndexed, "fields", changelogConn, changelogDataSchema);
    }

    private static void indexNames(Set<String> namesToBeIndexed, String tableName, Conn changelogConn, DataSchema changelogDataSchema) throws SQLException {
        // Builds an insert with the single name parameter and reuses one prepared statement for
        // the whole batch; with an empty set, the batch is executed with nothing added.
        SQLInsertBuilder sql = new SQLInsertBuilder(tableName, changelogConn, changelogDataSchema);
        sql.setParam("name");
        PreparedStatement pstmt = changelogConn.prepareStatement(sql.getStatement());
        for (String name : namesToBeIndexed) {
            pstmt.setString(1, name);
            pstmt.addBatch();
        }
        SQL.executeBatch(pstmt);
    }

    private static Set<String> getIndexedNames(String tableName, Conn changelogConn, DataSchema changelogDataSchema) throws SQLException {
        // Copied into an immutable set so the filtering loops in the callers can use fast contains
        // checks.
        return ImmutableSet.copyOf(new SqlSelect(tableName, changelogConn, changelogDataSchema).select("name").getStrings("name"));
    }

    /**
     * Returns true only when the database answers and the application window has been shown; a
     * null connection, or a yes answer to the exit prompt, ends the process instead.
     */
    public static boolean switchToAnotherDatabase() {
        boolean result = false;
        Conn initialConn = Conn.create();
        Conn defaultConn;

        String errorMsg = null;
        if (initialConn != null) {
            errorMsg = initialConn.testConnection();
        } else
            System.exit(0);
        try {
            if (errorMsg != null) {
                // On a connection error the user chooses between quitting and getting false back.
                boolean yes = Messenger.askYesNo("Ошибка подключения к базе данных: " + errorMsg + "\nВозможно, не включен VPN.\nВыйти из программы?");
                if (yes)
                    System.exit(0);
                else
                    result = false;
            } else {
                // A missing users table is taken to mean a fresh database, which gets its
                // structure first and then its initial contents.
                boolean emptyDb = !initialConn.existsTable("users");
                if (emptyDb) {
                    sync(initialConn);
                    initialize(initialConn);
                }
                // The application receives a new connection because initialConn is closed in
                // finally.
                defaultConn = Conn.create();
                ((KernelApplication) Application.getInstance()).showApp(defaultConn);
                result = true;
            }
        } catch (SQLException e){
            Log.write(e);
            result = false;
        } finally {
            Conn.close(initialConn);
        }
        return result;
    }

    public static void markLastSync(Conn conn) {
        try {
            // Updates every row of config (condition 1 = 1) with the current time and application
            // version, with changelog recording disabled for this write. Failures are only logged,
            // so the previous stamp stays in place and DbUtil.checkDatabaseConfiguration may
            // synchronize again.
            SqlUpdate update = new SqlUpdate("config", conn);
            update.disableChangelog();
            update.set("last_sync", DateUtils.now());
            update.set("last_sync_version", AppCore.version());
            update.conditionWithParams("1 = 1");
            update.sync();
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    public static void syncArchive(Conn conn) {
        innerSyncArchive(Conn.createForArchive(conn.conf()));
    }

    public static void syncFiles(DatabaseConfiguration conf) {
        // Opens the files database from the same configuration.
        innerSyncFiles(Conn.create(conf, Databases.Files));
    }

    private static void innerSyncFiles(Conn conn) {
        if (conn == null) {
            return;
        }
        try {
            // SQLException here triggers a rollback only; nothing is logged or rethrown.
            if (conn.checkConnection()) {
                conn.begin();
                new DatabaseSynchronizer(AppCore.fileManager().filesDataSchema, conn).synchronize();
                conn.commit();
            }
        } catch (SQLException e) {
            conn.rollback();
        }
    }

    private static void innerSyncArchive(Conn conn) {
        if (conn == null) {
            return;
        }
        try {
            if (conn.checkConnection()) {
                conn.begin();
                // Uses the archive variant of the schema. SQLException is logged and does not
                // propagate, so archive problems do not abort sync.
                new DatabaseSynchronizer(getArchiveDataSchema(), conn).synchronize();
                conn.commit();
            }
        } catch (SQLException e) {
            conn.rollback();
            Log.write(e);
        } finally {
            conn.restoreAutoCommit();
            Conn.close(conn);
        }
    }

    public static DataSchema getArchiveDataSchema() {
        // in the archive, id fields are stored as plain integers
        DataSchema archiveDataSchema = DataSchema.self().clone();
        // Iterates over a snapshot list of the objects rather than the schema's own collection.
        Iterable<ObjectSchema> objectSchemaCopyToIterate = ImmutableList.copyOf(archiveDataSchema.getObjects());
        for (ObjectSchema objectSchema : objectSchemaCopyToIterate) {
            transformObjectSchemaForArchive(objectSchema);
        }
        return archiveDataSchema;
    }

    private static void transformObjectSchemaForArchive(ObjectSchema objectSchema) {
        // Recurses into all sub-objects so that nested ID fields are converted too; fields of
        // other types keep their type.
        for (FieldSchema fieldSchema : objectSchema.getFields()) {
            if (fieldSchema.getType() == FieldType.ID) {
                fieldSchema.setType(FieldType.INTEGER);
            }
        }
        for (ObjectSchema subObjectSchema : objectSchema.getAllSubObjects()) {
            transformObjectSchemaForArchive(subObjectSchema);
        }
    }
}
