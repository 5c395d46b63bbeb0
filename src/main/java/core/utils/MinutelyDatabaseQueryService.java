/*
 * Runs a fixed list of DatabaseRequests on one pooled connection per run; a SQLException in one
 * request is logged and the rest still run, and the connection is closed in a finally block.
 */
package core.utils;

import com.google.common.collect.ImmutableList;

import common.db.Conn;

import java.sql.SQLException;
import java.util.Collection;

import util.Log;

public class MinutelyDatabaseQueryService implements Runnable {

    Collection<DatabaseRequest> requests;

    public MinutelyDatabaseQueryService(DatabaseRequest... requests) {
        // Copied into an immutable list, which rejects null requests.
        this.requests = ImmutableList.copyOf(requests);
    }

    @Override
    public void run() {
        Conn conn = Conn.createPooled();
        try {
            conn.check();
            for (DatabaseRequest request : requests) {
                try {
                    request.query(conn);
                } catch (SQLException e) {
                    Log.write(e);
                }
            }
        } finally {
            Conn.close(conn);
        }
    }

}
