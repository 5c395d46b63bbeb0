/*
 * Reads unlocked users sorted by name and answers access questions about the current user from
 * users and user_roles. Each per-user check queries the users row of AppCore.currentUserId() and,
 * on SQLException, logs the error and returns a fixed fallback instead of throwing. getOrderAccess
 * and isOwnCustomersOnly query only when the user's main role is Manager; other roles get full
 * order access and no customer restriction. Administrator ids are read from user_roles, and
 * grantAdministratorRole upserts that role.
 */
package tourism.dao;

import common.base.Guid;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;
import core.model.Role;
import core.model.User;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;

import tourism.model.OrderAccess;

import util.Log;
import util.sql.SqlUpdate;

public class UserDao extends Dao<User> {

  @Override public SqlSelect select(Conn conn) {
    SqlSelect s = new SqlSelect("users", conn);
    s.select("id");
    s.select("name");
    s.select("guid");
    s.select("default_role");
    s.select("office");
    // Locked users are filtered out here, so load never returns them.
    s.condition("locked", false);
    s.orderBy("name");
    return s;
  }

  @Override public int store(User object, Conn conn) {
    return 0;
  }

  @Override public User model(SqlSelect s, int row) throws SQLException {
    int id = s.getInt("id");
    String name = s.getString("name");
    Guid guid = s.getGuid("guid");
    // default_role holds a role id, mapped through Role.getById to the user's main role.
    Role mainRole = Role.getById(s.getInt("default_role"));
    int office = s.getInt("office");
    return new User(id, name, guid, mainRole, office);
  }

  public static OrderAccess getOrderAccess(Conn conn) {
    if (AppCore.currentUser().mainRole == Role.Manager) {
      SqlSelect s = new SqlSelect("users", conn);
      s.select("own_orders_only");
      s.select("local_orders_only");
      s.condition("id", AppCore.currentUserId());
      try {
        // If no row matches the current user, control falls through to OrderAccess.FULL, which is
        // also what non-managers and query errors get.
        if (s.next()) {
          return new OrderAccess(s.getBoolean("own_orders_only"), s.getBoolean("local_orders_only"));
        }
      } catch (SQLException e) {
        Log.write(e);
        return OrderAccess.FULL;
      }
    }
    return OrderAccess.FULL;
  }

  public static boolean isOwnCustomersOnly(Conn conn) {
    if (AppCore.currentUser().mainRole == Role.Manager) {
      SqlSelect s = new SqlSelect("users", conn);
      s.select("own_customers_only");
      s.condition("id", AppCore.currentUserId());
      try {
        return s.getBoolean("own_customers_only");
      } catch (SQLException e) {
        Log.write(e);
        // A query error applies the customer restriction (true), whereas a non-manager always gets
        // false.
        return true;
      }
    }
    return false;
  }

  public static boolean isBlockAccessToReports(Conn conn) {
    SqlSelect s = new SqlSelect("users", conn);
    s.select("block_access_to_reports");
    s.condition("id", AppCore.currentUserId());
    try {
      return s.getBoolean("block_access_to_reports");
    } catch (SQLException e) {
      Log.write(e);
      // A query error treats reports as blocked.
      return true;
    }
  }

  public static int getLegalEntity(int user, Conn conn) throws SQLException {
    return SqlSelect.create("users", "legal_entity", "id", user, conn).getInt("legal_entity");
  }

  public static List<Integer> getAdminUserIds(Conn conn) throws SQLException {
    SqlSelect s = new SqlSelect("user_roles", conn);
    // distinct keeps one entry per user; the joined user.locked condition drops administrators
    // whose users row is locked.
    s.distinct();
    s.select("user");
    s.condition("role", Role.Administrator.id);
    s.condition("user.locked", false);
    return s.getIntList("user");
  }

  public static void grantAdministratorRole(int user, Conn conn) throws SQLException {
    SqlUpdate u = new SqlUpdate("user_roles", conn);
    u.set("user", user);
    u.set("role", Role.Administrator);
    // The user and role conditions identify the row that the upsert targets.
    u.condition("user", user);
    u.condition("role", Role.Administrator);
    u.upsert();
  }

  public static boolean isExportAllowed(Conn conn) {
    SqlSelect s = new SqlSelect("users", conn);
    s.select("disallow_export");
    s.condition("id", AppCore.currentUserId());
    try {
      // The column stores the negated permission, so the value is inverted; a query error returns
      // false and denies export.
      return !s.getBoolean("disallow_export");
    } catch (SQLException e) {
      Log.write(e);
      return false;
    }
  }

  public static boolean isPdfOnly(Conn conn) {
    SqlSelect s = new SqlSelect("users", conn);
    s.select("pdf_only");
    s.condition("id", AppCore.currentUserId());
    try {
      return s.getBoolean("pdf_only");
    } catch (SQLException e) {
      Log.write(e);
      // A query error leaves PDF-only mode off.
      return false;
    }
  }
}
