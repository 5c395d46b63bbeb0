/*
 * Base for one database upgrade step: Patcher assigns conn and the version, then calls execute,
 * which wraps the subclass's run in a transaction and reports whether it committed. Subclasses
 * also get helpers for conditional table renames and for logging to both the log and standard
 * output.
 */
package patch;

import bl.Version;

import common.db.Conn;

import java.sql.SQLException;

import util.Log;
import util.sql.SQL;

public abstract class Patch {
	
	private Version version;
	protected Conn conn;

	public void setVersion(Version version) {
		this.version = version;
	}
	
	public Version getVersion() {
		return version;
	}

	public boolean execute() {
		boolean commited = false;
        try {
            conn.begin();
            run();
            conn.commit();
            commited = true;
        } catch (SQLException e) {
            conn.rollback();
            Log.write(e);
        } finally {
            conn.restoreAutoCommit();
        }
		// When debug() returns true the work is still committed, but false is returned so the
		// caller treats the patch as failed and stops.
		return commited && !debug();
	}
	
	public abstract void run() throws SQLException;
	protected boolean debug() {
		return false;
	}	
	
    /**
     * Acts only when the source table exists; an existing empty target is dropped first, while a
     * non-empty target leaves both tables as they are.
     */
    protected void renameTable(String currentTable, String newTable) throws SQLException {
        if (conn.existsTable(currentTable)) {
            boolean canRename = true;
            if (conn.existsTable(newTable)) {
                canRename = SQL.isTableEmpty(newTable, conn);
                if (canRename) {
                    conn.dropTable(newTable);
                }
            }
            if (canRename) {
                conn.renameTable(currentTable, newTable);
            }
        }
    }
    
    protected void log(String message) {
    	Log.info(message, this.getClass());
    	System.out.println(message);
    }
    
    /**
     * Example: message "Updated %d rows" with arg 5 becomes "Updated 5 rows".
     */
    protected void log(String message, int arg) {
        message = String.format(message, arg);
    	Log.info(message, this.getClass());
    	System.out.println(message);
    }
}
