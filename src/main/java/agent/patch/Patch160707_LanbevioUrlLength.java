/*
 * Widens traveler_order_package.online_order_url to varchar(1023), giving it an empty default on a
 * local database and a not-null constraint otherwise, then logs the change.
 */
package agent.patch;

import common.base.util.Log;
import common.db.SqlUtils;

import core.AppCore;

import java.sql.SQLException;

import patch.Patch;

public class Patch160707_LanbevioUrlLength extends Patch {

    public void run() throws SQLException {
        String sql = "alter table [traveler_order_package]"
                + " alter column [online_order_url]"
                + " varchar(1023) " + (AppCore.local() ? "default ''" : "not null");
        SqlUtils.execute(conn.quoteAll(sql), conn.getConnection());

        Log.info("Altered online_order_url length", getClass());
    }
}
