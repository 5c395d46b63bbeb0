/*
 * Decides at startup which maintenance steps the connected database needs. It reads the last sync
 * time and version from config and compares them with the running application version and with the
 * modification times of the configuration. Structure sync, content initialization and view updates
 * are triggered independently, and the sync stamp is written only when at least one of them ran. A
 * second helper drops a single table and re-creates it.
 */
package db;

import bl.Version;

import common.db.Conn;
import common.db.SqlUtils;
import common.db.schema.ObjectSchema;
import common.swing.Resources;

import core.AppCore;
import core.StateMessageConsumer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import util.Log;

public class DbUtil {
    public static void checkDatabaseConfiguration(Conn conn, StateMessageConsumer messageConsumer) throws SQLException {
        Timestamp lastSync = null;
        String lastSyncVersion = null;
        String query = "select " + conn.quote("last_sync") + ", " + conn.quote("last_sync_version")
                + " from " + conn.quote("config");
        ResultSet rs = null;
        Statement stmt = null;
        // A failed read is logged and handled like an empty config: both values stay null, so all
        // three steps below run.
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                lastSync = rs.getTimestamp(1);
                lastSyncVersion = rs.getString(2);
            }
        } catch (SQLException e) {
            Log.write(e);
        } finally {
            SqlUtils.closeQuietly(rs);
            SqlUtils.closeQuietly(stmt);
        }

        // A missing stored version, or one older than the running application, forces all three
        // steps.
        boolean isVersionOutdated = lastSyncVersion == null || (new Version(lastSyncVersion)).compareTo(new Version(AppCore.version())) < 0;

        boolean syncNeeded = false;
        // Each step also runs when its own modification time compares greater than lastSync
        // (compareTo returns exactly 1). Sync comes before initialize so that new tables exist
        // before they are filled.
        if (isVersionOutdated || (lastSync == null) || (DBConfigurationUtils.getSchemaLastModification().compareTo(lastSync) == 1)) {
            syncNeeded = true;
            if (messageConsumer != null) {
                messageConsumer.updateMessage(getText("label.syncing"));
            }
            DatabaseManager.sync(conn);
        }
        if (isVersionOutdated || (lastSync == null) || (DBConfigurationUtils.getContentsLastModification().compareTo(lastSync) == 1)) {
            syncNeeded = true;
            if (messageConsumer != null) {
                messageConsumer.updateMessage(getText("label.initializing"));
            }
            DatabaseManager.initialize(conn);
        }
        if (isVersionOutdated || (lastSync == null) || (DBConfigurationUtils.getViewsLastModification().compareTo(lastSync) == 1)) {
            syncNeeded = true;
            if (messageConsumer != null) {
                messageConsumer.updateMessage(getText("label.updatingViews"));
            }
            Views.SELF.updateViews(conn);
        }

        // Stamps config only if a step ran, so an unchanged database is left untouched.
        if (syncNeeded) {
            DatabaseManager.markLastSync(conn);
        }
    }

    private static String getText(String key) {
        return Resources.getText(key, Conn.class);
    }

    public static void recreateTable(ObjectSchema objectSchema, Conn conn) throws SQLException {
        // Drop and create run on a separate connection from conn, closed by try-with-resources;
        // the table's rows are lost.
        String drop = "drop table " + conn.quote(objectSchema.getName());
        String create = conn.getCreateTableSql(objectSchema);
        try (Connection connection = conn.createConnection()) {
            SqlUtils.execute(drop, connection);
            SqlUtils.execute(create, connection);
        }
    }
}
