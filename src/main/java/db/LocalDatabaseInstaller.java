/*
 * Builds a new local database in the background, running all steps over one connection in one
 * transaction. Structure, object name index, initial contents, views, sync stamp, local user and a
 * caller-supplied step are committed together, or rolled back on SQLException. Changelog and
 * archive are synchronized afterwards over their own connections, which are opened from the same
 * configuration.
 */
package db;

import common.base.util.Values;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.schema.DataSchema;
import common.swing.util.MySwingWorker;

import core.AbstractApplication;

import java.sql.SQLException;

import util.Log;

public class LocalDatabaseInstaller extends MySwingWorker<Void> {
    private final DatabaseConfiguration conf;
    private final InitMethod initMethod;

    public LocalDatabaseInstaller(DatabaseConfiguration conf, LocalDatabaseInstaller.InitMethod initMethod) {
        this.conf = conf;
        this.initMethod = initMethod;
    }

    @Override
    protected Void doInBackground() throws Exception {
        Conn conn = null;
        try {
            conn = Conn.create(conf);
            conn.begin();

            new DatabaseSynchronizer(DataSchema.self(), conn).synchronize();
            DatabaseManager.indexObjects(DataSchema.self(), conn);
            DatabaseManager.initialize(conn);
            Views.SELF.updateViews(conn);
            DatabaseManager.markLastSync(conn);
            AbstractApplication.getApplication().setLocalUser(conn);
            initMethod.invoke(conn);

            conn.commit();
        } catch (SQLException e) {
            Log.write(e);
            conn.rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.restoreAutoCommit();
            }
            Conn.close(conn);
        }
        // Runs after the main transaction has finished; these calls use conn only for its
        // configuration.
        DatabaseManager.syncChangelog(conn);
        DatabaseManager.syncArchive(conn);

        return Values.VOID;
    }

    /**
     * Caller hook that runs last inside the transaction, after the local user is set.
     */
    public static interface InitMethod {
        void invoke(Conn conn) throws SQLException;
    }
}
