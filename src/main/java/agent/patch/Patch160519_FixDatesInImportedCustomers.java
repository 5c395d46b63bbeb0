/*
 * Finds customers whose date_of_birth or national_passport_issue_date cannot be read and sets both
 * fields to null for them in one update, then logs how many were cleared.
 */
package agent.patch;

import com.google.common.collect.Lists;

import common.date.Date;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

import patch.Patch;

import util.Log;
import util.sql.SqlUpdate;

public class Patch160519_FixDatesInImportedCustomers extends Patch {

    public void run() throws SQLException {
        List<Integer> brokenCustomers = Lists.newArrayList();
        SqlSelect sel = new SqlSelect("customers", conn);
        sel.select("id");
        sel.select("date_of_birth");
        sel.select("national_passport_issue_date");
        sel.selectAll();
        while (sel.next()) {
            try {
                // A date that getDate cannot convert throws IllegalArgumentException, which is
                // caught below to record the customer id.
                Date dob = sel.getDate("date_of_birth");
                Date passIssue = sel.getDate("national_passport_issue_date");
                if (dob != null && passIssue != null && sel.getInt("id") == 0) {
                    System.out.println();
                }
            } catch (IllegalArgumentException ex) {
                brokenCustomers.add(sel.getInt("id"));
            }
        }
        if (brokenCustomers.size() > 0) {
            SqlUpdate upd = new SqlUpdate("customers", conn).disableChangelog();
            // Both fields are cleared even when only one of them failed to read.
            upd.setNull("date_of_birth");
            upd.setNull("national_passport_issue_date");
            // All broken ids go into a single condition list.
            upd.condition("id", brokenCustomers);
            upd.update();
            Log.info("Fixed " + brokenCustomers.size()
                    + " customers with out-of-range dates", getClass());
        }
    }
}
