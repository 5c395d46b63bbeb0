package core.utils;

import common.db.Conn;

import java.sql.SQLException;

/**
 * Interface used for postponed query execution with a given connection.
 */
public interface DatabaseRequest {

    /**
     * Runs with a connection that the caller owns and closes.
     */
    void query(Conn conn) throws SQLException;

}
