/*
 * Delegates to DatabaseManager.syncChangelog with the patch connection; the patch itself holds no
 * other logic.
 */
package agent.patch;

import db.DatabaseManager;

import java.sql.SQLException;

import patch.Patch;

public class Patch250906_Changelog_long extends Patch {
  @Override
  public void run() throws SQLException {
    DatabaseManager.syncChangelog(conn);
  }
}
