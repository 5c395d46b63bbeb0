/*
 * Grants the Administrator role to the user found by a fixed name, falling back to user id 1 when
 * that lookup yields 0. The role row is inserted only if that user does not already have it, so
 * reruns add nothing.
 */
package agent.patch;

import common.base.HasId;
import common.db.SqlSelect;

import core.model.Role;

import java.sql.SQLException;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch_161115_AdminUser extends Patch {

  @Override
  public void run() throws SQLException {
    SqlSelect users = new SqlSelect("users", conn);
    users.select("id");
    users.condition("name", "Петрова Мария");
    int userId = users.getInt("id");
    // A result of 0 is treated as no matching user.
    if (userId == 0) {
      userId = 1;
    }

    SqlSelect roles = new SqlSelect("user_roles", conn);
    roles.select("id");
    roles.condition("user", userId);
    roles.condition("role", new HasId[]{Role.Administrator});
    if (roles.isEmpty()) {
      SqlUpdate role = new SqlUpdate("user_roles", conn).disableChangelog();
      role.set("user", userId);
      role.set("role", Role.Administrator);
      role.insert();
    }
  }
}
