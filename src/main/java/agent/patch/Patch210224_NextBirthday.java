/*
 * Delegates entirely to NextBirthdaySetter, which recalculates next birthdays on the patch
 * connection.
 */
package agent.patch;

import customer.NextBirthdaySetter;

import java.sql.SQLException;

import patch.Patch;

public class Patch210224_NextBirthday extends Patch {

  @Override
  public void run() throws SQLException {
    NextBirthdaySetter.run(conn);
  }
}
