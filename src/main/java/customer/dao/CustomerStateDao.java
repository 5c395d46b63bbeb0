/*
 * Persisted DAO for customer states in customer_states. selectStates reads id, name,
 * intrinsic_state and stage, ordered by stage and then by descending priority. stateModel maps one
 * such row. loadStates runs that query into a list, and getState finds the state tied to a given
 * intrinsic state. update changes the name and the hex-encoded colours of an existing row.
 */
package customer.dao;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;
import common.swing.util.Colors;

import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import util.sql.SqlUpdate;

public class CustomerStateDao extends Dao.Persisted<CustomerState> {
  @Override
  public SqlSelect select(Conn conn) {
    return selectStates(conn);
  }

  @Override
  public CustomerState model(SqlSelect select, int rowIndex)
    throws SQLException {
    return stateModel(select);
  }

  @Override
  protected int insert(CustomerState data, Conn conn) throws SQLException {
    return 0;
  }

  @Override
  protected void update(
    CustomerState old,
    CustomerState data,
    Conn conn
  ) throws SQLException {
    SqlUpdate sqlUpdate = new SqlUpdate("customer_states", conn);
    sqlUpdate.setIfChanged("name", old.name, data.name);
    // The colours are Optional; each present colour is turned into hex text with Colors.toHex
    // before old and new are compared.
    sqlUpdate.setIfChangedStrOpt("foreground",
      old.foreground.map(Colors::toHex), data.foreground.map(Colors::toHex));
    sqlUpdate.setIfChangedStrOpt("background",
      old.background.map(Colors::toHex), data.background.map(Colors::toHex));
    sqlUpdate.updateWithId(old.id);
  }

  public static CustomerState stateModel(SqlSelect select) throws SQLException {
    // CustomerIntrinsicState.find supplies the intrinsic-state argument, which getState shows is
    // an Optional.
    return new CustomerState(
      select.getInt("id"),
      select.getString("name"),
      CustomerIntrinsicState.find(select.getInt("intrinsic_state")),
      CustomerStage.get(select.getInt("stage")));
  }

  public static SqlSelect selectStates(Conn conn) {
    SqlSelect select = new SqlSelect("customer_states", conn);
    select.select("id");
    select.select("name");
    select.select("intrinsic_state");
    select.select("stage");
    select.orderBy("stage");
    select.orderByDesc("priority");
    return select;
  }

  public static CustomerState getState(
    CustomerIntrinsicState intrinsicState, Conn conn
  ) throws SQLException {
    // The intrinsic state is already known from the argument, and the stage is derived from it
    // rather than read from the row.
    SqlSelect select = new SqlSelect("customer_states", conn);
    select.select("id");
    select.select("name");
    select.select("stage");
    select.condition("intrinsic_state", intrinsicState.id);
    // Only the first matching row is read.
    if (select.next()) {
      return new CustomerState(
        select.getInt("id"),
        select.getString("name"),
        Optional.of(intrinsicState),
        CustomerStage.get(intrinsicState)
      );
    }
    // If no row matches, CustomerState.absent() is returned rather than null.
    return CustomerState.absent();
  }

  /**
   * Each call runs a fresh query, and the list keeps selectStates' order.
   */
  public static List<CustomerState> loadStates(Conn conn) throws SQLException {
    List<CustomerState> states = Lists.newArrayList();
    SqlSelect select = CustomerStateDao.selectStates(conn);
    while (select.next())
      states.add(stateModel(select));
    return states;
  }
}
