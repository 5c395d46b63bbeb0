/*
 * Deletes tourists that have the international passport type, a non-zero customer, and an empty
 * name and passport. Only those no row in traveler_order_tourists references are removed.
 * Candidates are checked and deleted one at a time, and the patch logs either the removed count or
 * a not-found message.
 */
package agent.patch;

import agent.order.TouristPassportType;

import common.base.HasId;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch190429_EmptyNameIntTourists extends Patch {

    @Override
    public void run() throws SQLException {
        log("Removing empty name int tourists");
        removeEmptyNameIntTourists();
    }

    private void removeEmptyNameIntTourists() throws SQLException {
        SqlSelect sql = new SqlSelect("tourists", conn);
        sql.select("id");
        sql.condition("passport_type", new HasId[]{TouristPassportType.International});
        sql.not("customer", 0);
        sql.condition("name", "");
        sql.condition("passport", "");
        List<Integer> tourists = sql.getIntList("id");

        int removed = 0;
        for (int id : tourists) {

            SqlSelect sql1 = new SqlSelect("traveler_order_tourists", conn);
            sql1.select("id");
            sql1.condition("tourist", id);

            // A blank tourist still linked to an order is kept, so the order's tourist row never
            // disappears.
            if (sql1.isEmpty()) {
                SqlUpdate update = new SqlUpdate("tourists", conn).disableChangelog();
                update.condition("id", id);
                update.delete();
                removed++;
            }
        }

        if (removed > 0) {
            log("Removed " + removed + " empty name int tourists");
        } else {
            log("Empty name int tourists are not found");
        }
    }
}
