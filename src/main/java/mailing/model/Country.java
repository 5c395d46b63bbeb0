/*
 * Loads countries from the countries table, ordered by name. A shared All entry with id 0 takes
 * its name from the label.all resource.
 */
package mailing.model;

import com.google.common.collect.Lists;

import common.base.IdNameBased;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;

import java.sql.SQLException;
import java.util.List;

public class Country extends IdNameBased {

  public static final Country All = new Country(0, Resources.getText("label.all", Country.class));

  public Country(int _id, String _name) {
    super(_id, _name);
  }

  /**
   * Reads id and name from each row through SqlSelect, looping while next() returns true. An empty
   * table gives an empty list, and SQLException reaches the caller.
   */
  public static List<Country> load(Conn conn) throws SQLException {
    List<Country> list = Lists.newArrayList();
    SqlSelect select = new SqlSelect("countries", conn);
    select.select("id");
    select.select("name");
    select.orderBy("name");
    while (select.next()) {
      list.add(new Country(select.getInt("id"), select.getString("name")));
    }
    return list;
  }
}
