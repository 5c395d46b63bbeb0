/*
 * Tree DAO for advertising sources stored in order_advertising. Each row becomes an Adv with id,
 * name, parent and ordinal number. refs declares customers.advertising and
 * traveler_order.advertising as the columns that point at these rows.
 */
package customer.dao;

import com.google.common.collect.ImmutableList;

import common.db.SqlSelect;

import customer.model.Adv;

import dao.TreeDao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class AdvDao extends TreeDao<Adv> {
  @Override
  public Adv model(SqlSelect select, int rowIndex) throws SQLException {
    // A single row carries no children, so an empty list and 0 are passed for the last two
    // arguments.
    return new Adv(select.getInt("id"),
      select.getString("name"),
      select.getInt("parent"),
      select.getInt("ordinal_number"),
      Collections.emptyList(),
      0
    );
  }

  @Override
  public String objectName() {
    return "order_advertising";
  }

  @Override
  public String getName(Adv advertising) {
    return advertising.name;
  }

  @Override
  public List<Ref> refs() {
    return ImmutableList.of(
      Ref.ref("customers", "advertising"),
      Ref.ref("traveler_order", "advertising"));
  }
}
