/*
 * Loads and saves per-user column attribute settings for catalog tables, kept as JSON text in
 * catalog_columns. load turns each row's data string into a model, and save serializes a model and
 * then inserts or updates depending on its id.
 */
package catalog.dao;

import catalog.CatalogColumnAttrsJson;
import catalog.model.CatalogColumnAttrs;

import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.table.model.ColumnAttrs;

import java.sql.SQLException;
import java.util.List;

import util.sql.SqlUpdate;

public class CatalogColumnAttrsDao {
  public static List<CatalogColumnAttrs> load(int user, Conn conn) throws SQLException {
    SqlSelect q = new SqlSelect("catalog_columns", conn);
    q.select("id");
    q.select("object_name");
    q.select("data");
    q.condition("user", user);
    return q.fetch(row -> model(row.getInt("id"), row.getString("object_name"),
        row.getString("data")));
  }

  public static int save(CatalogColumnAttrs a, int user, Conn conn) throws SQLException {
    String data = new CatalogColumnAttrsJson(a.id, a.objectName).toJsonString(a);
    // An id of 0 marks a record not yet stored, so a new row is inserted and the key from
    // inserted() is returned; otherwise only the data column is rewritten and the old id is
    // returned.
    if (a.id == 0) {
      SqlUpdate u = new SqlUpdate("catalog_columns", conn).disableChangelog();
      u.set("object_name", a.objectName);
      u.set("user", user);
      u.set("data", data);
      return u.inserted();
    } else {
      SqlUpdate u = new SqlUpdate("catalog_columns", conn).disableChangelog();
      u.set("data", data);
      u.updateWithId(a.id);
      return a.id;
    }
  }

  /**
   * Unreadable JSON still yields a model with the row's id and empty ColumnAttrs.
   */
  private static CatalogColumnAttrs model(int id, String objectName, String data) {
    return new CatalogColumnAttrsJson(id, objectName).fromJson(data)
        .orElse(new CatalogColumnAttrs(id, objectName, new ColumnAttrs()));
  }
}
