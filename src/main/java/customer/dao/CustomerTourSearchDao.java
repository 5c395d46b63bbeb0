/*
 * Read-only DAO that reuses TourSearchDao's query, adds the owning customer's id and name, and
 * orders rows by id. Each row becomes a CustomerTourSearch that pairs that customer, as an IdName,
 * with the tour search built by TourSearchDao.model.
 */
package customer.dao;

import common.db.Conn;
import common.db.SqlSelect;

import customer.TourSearchDao;
import customer.model.CustomerTourSearch;

import dao.Dao;

import java.sql.SQLException;

import common.base.IdName;

public class CustomerTourSearchDao
  extends Dao.ReadOnly<CustomerTourSearch> {
  /**
   * A single instance builds both the query and each row's model, so the columns it selects line
   * up with what its model reads.
   */
  TourSearchDao tourSearchDao = new TourSearchDao();

  @Override
  public SqlSelect select(Conn conn) {
    SqlSelect select = tourSearchDao.select(conn);
    select.select("customer");
    select.select("customer.name");
    select.orderBy("id");
    return select;
  }

  @Override
  public CustomerTourSearch model(SqlSelect select, int rowIndex)
    throws SQLException {
    return new CustomerTourSearch(new IdName(select.getInt("customer"),
      select.getString("customer.name")),
      tourSearchDao.model(select, rowIndex));
  }
}
