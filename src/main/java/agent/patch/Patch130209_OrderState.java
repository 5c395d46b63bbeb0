/*
 * Sets every traveler_order row whose state holds the raw value -1 to the Cancelled state, without
 * changelog entries, and prints the number of orders updated.
 */
package agent.patch;

import java.sql.SQLException;

import order.TravelerOrderState;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch130209_OrderState extends Patch {

    @Override
    public void run() throws SQLException {
        SqlUpdate u = new SqlUpdate("traveler_order", conn).disableChangelog();
        u.set("state", TravelerOrderState.Cancelled);
        u.condition("state", -1);

        int c = u.update();
        System.out.println("Updated state in " + c + " orders");
    }

}
