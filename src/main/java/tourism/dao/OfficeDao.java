/*
 * Reads offices with their address, contact fields and joined city name, and reads the main office
 * id from configuration row 1.
 */
package tourism.dao;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;

import tourism.model.Office;

public class OfficeDao extends Dao<Office> {

  @Override public SqlSelect select(Conn conn) {
    SqlSelect s = new SqlSelect("offices", conn);
    s.select("id");
    s.select("name");
    s.select("address");
    s.select("city.name");
    s.select("phone");
    s.select("fax");
    s.select("email");
    s.select("website");
    return s;
  }

  @Override public int store(Office object, Conn conn) throws SQLException {
    return 0;
  }

  @Override public Office model(SqlSelect s, int row) throws SQLException {
    return new Office(
        s.getInt("id"),
        s.getString("name"),
        s.getString("address"),
        s.getString("city.name"),
        s.getString("phone"),
        s.getString("fax"),
        s.getString("email"),
        s.getString("website"));
  }

  /**
   * Returns main_office from the configuration row with id 1.
   */
  public static int mainOfficeId(Conn conn) throws SQLException {
    SqlSelect s = new SqlSelect("configuration", conn);
    s.select("main_office");
    s.condition("id", 1);
    return s.getInt("main_office");
  }
}
