/*
 * Tree DAO for customer groups in customer_groups. It adds foreground and background columns to
 * the inherited select and maps them into CustomerGroup. insert writes name, parent and both
 * colours and returns the result of inserted(). update passes each column's old and new value to
 * setIfChanged, then updates the row by the old id. refs ties groups to customers through the
 * customers_groups link table.
 */
package customer.dao;

import common.db.Conn;
import common.db.SqlSelect;

import customer.model.CustomerGroup;

import dao.TreeDao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import util.sql.SqlUpdate;

public class CustomerGroupDao extends TreeDao<CustomerGroup> {
  @Override
  public SqlSelect select(Conn conn) {
    // The inherited select must already supply the id, name, parent and ordinal_number columns
    // that model reads.
    SqlSelect sqlSelect = super.select(conn);
    sqlSelect.select("foreground");
    sqlSelect.select("background");
    return sqlSelect;
  }

  @Override
  public CustomerGroup model(SqlSelect select, int rowIndex)
    throws SQLException {
    return new CustomerGroup(
      select.getInt("id"),
      select.getString("name"),
      select.getInt("parent"),
      select.getInt("ordinal_number"),
      Collections.emptyList(),
      0,
      select.getString("foreground"),
      select.getString("background")
    );
  }

  @Override
  protected int insert(CustomerGroup data, Conn conn) throws SQLException {
    SqlUpdate sqlUpdate = new SqlUpdate(objectName(), conn);
    sqlUpdate.setNew("name", getName(data));
    // ordinal_number is not written on insert.
    sqlUpdate.setNew("parent", data.parentId());
    sqlUpdate.setNew("foreground", data.foreground);
    sqlUpdate.setNew("background", data.background);
    return sqlUpdate.inserted();
  }

  @Override
  protected void update(
    CustomerGroup old,
    CustomerGroup data,
    Conn conn
  ) throws SQLException {
    SqlUpdate sqlUpdate = new SqlUpdate(objectName(), conn);
    sqlUpdate.setIfChanged("name", getName(old), getName(data));
    sqlUpdate.setIfChanged("parent", old.parentId(), data.parentId());
    sqlUpdate.setIfChanged("foreground", old.foreground, data.foreground);
    sqlUpdate.setIfChanged("background", old.background, data.background);
    // The row is located by old's id, so any id carried in data plays no part.
    sqlUpdate.updateWithId(old.getId());
  }

  @Override
  public String objectName() {
    return "customer_groups";
  }

  @Override
  public String getName(CustomerGroup customerGroup) {
    return customerGroup.name;
  }

  @Override
  public List<Ref> refs() {
    return Collections.singletonList(
      Ref.linkTable("customers_groups", "group", "customer"));
  }
}
