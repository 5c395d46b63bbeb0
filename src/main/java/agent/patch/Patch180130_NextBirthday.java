/*
 * Recalculates next birthdays by handing the patch connection to NextBirthdaySetter, which does
 * all the work.
 */
package agent.patch;

import customer.NextBirthdaySetter;

import java.sql.SQLException;

import patch.Patch;

public class Patch180130_NextBirthday extends Patch {

  @Override
  public void run() throws SQLException {
    NextBirthdaySetter.run(conn);
  }
}
