/*
 * Lists order actions in a table. initTable registers string column keys with their titles and
 * widths. The adapter maps each of those same keys to a field of an OrderAction, so a key added in
 * one place must be added in the other. Rows come from an OrderActionDao.
 */
package order;

import static order.Dict.$;

import catalog.FastCatalogForm;

import common.base.util.StringUtils;
import common.swing.component.table.ColumnValueAdapter;

import dao.Dao;

import order.dao.OrderActionDao;
import order.model.FlightPresence;
import order.model.OrderAction;

public class OrderActionCatalogForm extends FastCatalogForm<OrderAction> {

  @Override
  protected void initTable() {

    // Each key here must match a case in getColumnValueAdapter, or that column's cells come back
    // null.
    table.column("name", $("action"));
    table.column("from_state", $("actionFromState")).width(120);
    table.column("to_state", $("actionToState")).width(120);
    table.column("date", $("day")).width(220);
    table.column("flight", $("flight")).width(100);
    table.column("visa", $("visa")).width(100);

    table.updateStructure();
  }

  @Override
  protected ColumnValueAdapter<OrderAction> getColumnValueAdapter() {
    return (action, columnKey) -> {
      switch (columnKey) {
        case "name":
          return action.name;
        case "from_state":
          return action.fromState;
        case "to_state":
          return action.toState;
        case "date":
          // The day cell merges the relative date and its offset into one label text.
          return action.relativeDate.label(action.relativeDateOffset);
        case "flight":
          // The All option shows a blank cell, so the column shows only actions that limit
          // flights.
          return action.flightPresence == FlightPresence.All ? "" : action.flightPresence.label;
        case "visa":
          // The cell shows text only for visa actions and stays blank otherwise.
          return action.withVisa ? StringUtils.capitalize($("withVisa")) : "";
        default:
          return null;
      }
    };
  }

  @Override
  protected Dao<OrderAction> createDao() {
    return new OrderActionDao();
  }
}
