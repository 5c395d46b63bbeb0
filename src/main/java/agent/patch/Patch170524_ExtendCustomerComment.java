/*
 * Widens customers.comment to 8000 characters unless the database is MariaDB. A local database
 * gets varchar_ignorecase with an empty default, and any other database gets plain varchar; both
 * stay not null.
 */
package agent.patch;

import common.base.util.Log;
import common.db.DatabaseType;
import common.db.SqlUtils;

import core.AppCore;

import java.sql.SQLException;

import patch.Patch;

public class Patch170524_ExtendCustomerComment extends Patch {

    public void run() throws SQLException {
        // MariaDB databases are left unchanged and nothing is logged.
        if (conn.conf().type() == DatabaseType.MariaDB)
            return;

        String varchar = AppCore.local() ? "varchar_ignorecase" : "varchar";
        String sql = "alter table [customers]"
                + " alter column [comment]"
                + " " + varchar + "(8000) not null";
        if (AppCore.local())
            sql += " default ''";
        SqlUtils.execute(conn.quoteAll(sql), conn.getConnection());

        Log.info("Altered customers.comment length", getClass());
    }
}
