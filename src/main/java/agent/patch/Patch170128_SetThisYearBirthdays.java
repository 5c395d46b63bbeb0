/*
 * Recomputes next birthdays by rerunning NextBirthdaySetter on the patch connection.
 */
package agent.patch;

import customer.NextBirthdaySetter;

import java.sql.SQLException;

import patch.Patch;

public class Patch170128_SetThisYearBirthdays extends Patch {

    public void run() throws SQLException {
        NextBirthdaySetter.run(conn);
    }
}
