/*
 * Stores per-user settings as strings in user_settings, in the row matched by the user column and
 * in the column given by the setting name. Ints and booleans are written through String.valueOf,
 * and getBoolean reads a value back by comparing it with "true".
 */
package tourism.dao;

import bl.UserSettings;

import com.google.common.base.Preconditions;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;

import util.sql.SqlUpdate;

public class UserSettingsDao {

  public static void setString(String name, String value, int userId, Conn conn) throws SQLException {
    // A user id of 0 fails with IllegalArgumentException, and a null connection fails with
    // NullPointerException.
    Preconditions.checkArgument(userId != 0);
    Preconditions.checkNotNull(conn);
    SqlUpdate u = new SqlUpdate("user_settings", conn);
    u.set(name, value);
    u.set("user", userId);
    u.condition("user", userId);
    u.upsert();
    // The UserSettings singleton is loaded again after every write, so it picks up the new value.
    UserSettings.self().load(conn);
  }

  public static void setInt(String name, int value, int userId, Conn conn) throws SQLException {
    setString(name, String.valueOf(value), userId, conn);
  }

  public static void setBoolean(String name, boolean value, int userId, Conn conn) throws SQLException {
    setString(name, String.valueOf(value), userId, conn);
  }

  public static String getString(String name, int userId, Conn conn) throws SQLException {
    Preconditions.checkArgument(userId != 0);
    Preconditions.checkNotNull(conn);
    SqlSelect s = new SqlSelect("user_settings", conn);
    s.select(name);
    s.condition("user", userId);
    // A user with no settings row gets an empty string rather than null, which getBoolean then
    // reads as false.
    return s.next() ? s.getString(name) : "";
  }

  public static boolean getBoolean(String name, int userId, Conn conn) throws SQLException {
    return "true".equals(getString(name, userId, conn));
  }
}
