/*
 * Copies each customer's date of birth onto that customer's tourist rows that have none, in one
 * batched update, and logs the number of rows changed.
 */
package agent.patch;

import com.google.common.collect.Maps;

import common.db.SqlSelect;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Map;

import patch.Patch;

import util.Log;
import util.sql.SqlUpdate;

public class Patch170602_CustomerTouristDob extends Patch {

    public void run() throws SQLException {
        SqlSelect sel = new SqlSelect("tourists", conn);
        sel.select("id");
        sel.select("customer.date_of_birth");
        // Only tourists with a null date of birth whose customer has a date are selected, so
        // existing tourist dates are never replaced.
        sel.notNull("customer.date_of_birth");
        sel.isNull("date_of_birth");
        Map<Integer,LocalDate> updates = Maps.newHashMap();
        while (sel.next()) {
            int id = sel.getInt("id");
            // An empty optional adds nothing for that tourist.
            sel.getOptDate("customer.date_of_birth").ifPresent(dateOfBirth
                    -> updates.put(id, dateOfBirth));
        }
        if (!updates.isEmpty()) {
            SqlUpdate upd = new SqlUpdate("tourists", conn);
            for (int touristId : updates.keySet()) {
                upd.set("date_of_birth", updates.get(touristId));
                upd.condition("id", touristId);
                upd.addBatch();
            }
            int updated = upd.update();
            Log.info("Updated " + updated + " tourist dobs",
                    Patch170602_CustomerTouristDob.class);
        }
    }
}
