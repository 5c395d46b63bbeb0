/*
 * Copies input_datetime into the date column of every traveler_order row whose date is null,
 * without changelog entries, and prints how many orders changed.
 */
package agent.patch;

import java.sql.SQLException;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch121124_OrderDate extends Patch {

    @Override
    public void run() throws SQLException {
        SqlUpdate u = new SqlUpdate("traveler_order", conn).disableChangelog();
        u.copy("input_datetime", "date");
        u.conditionWithParams("[date] is null");

        int c = u.update();
        System.out.println("Updated date in " + c + " orders");
    }

}
