/*
 * Loads and saves per-user saved filter values for catalog objects, stored as JSON text in
 * catalog_filter_values. load maps every row of the user through model, and save serializes the
 * model and picks insert or update by its id.
 */
package catalog.dao;

import catalog.CatalogFilterValuesJson;
import catalog.model.CatalogFilterValues;
import catalog.model.FilterValues;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import util.sql.SqlUpdate;

public class CatalogFilterValuesDao {
  public static List<CatalogFilterValues> load(int user, Conn conn) throws SQLException {
    SqlSelect q = new SqlSelect("catalog_filter_values", conn);
    q.select("id");
    q.select("object_name");
    q.select("data");
    q.condition("user", user);
    return q.fetch(row -> model(row.getInt("id"), row.getString("object_name"),
        row.getString("data")));
  }

  public static int save(CatalogFilterValues a, int user, Conn conn) throws SQLException {
    String data = new CatalogFilterValuesJson(a.id, a.objectName).toJsonString(a);
    // Id 0 means not yet stored: a row with object name, user and data is inserted and its new key
    // is returned; otherwise only data is updated.
    if (a.id == 0) {
      SqlUpdate u = new SqlUpdate("catalog_filter_values", conn).disableChangelog();
      u.set("object_name", a.objectName);
      u.set("user", user);
      u.set("data", data);
      return u.inserted();
    } else {
      SqlUpdate u = new SqlUpdate("catalog_filter_values", conn).disableChangelog();
      u.set("data", data);
      u.updateWithId(a.id);
      return a.id;
    }
  }

  /**
   * If fromJson yields nothing, an empty FilterValues list is used, so the row's id is kept.
   */
  private static CatalogFilterValues model(int id, String objectName, String data) {
    return new CatalogFilterValuesJson(id, objectName).fromJson(data)
        .orElse(new CatalogFilterValues(id, objectName, new FilterValues(Collections.emptyList())));
  }
}
