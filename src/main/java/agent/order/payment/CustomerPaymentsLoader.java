/*
 * Loads customer payments for the traveler orders matched by the caller's conditions, with one
 * query over reg_accounts, and groups them into one CustomerPaid per order id. Orders with no
 * matching rows get no entry in the map.
 */
package agent.order.payment;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.Currency;
import common.date.OptDate;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import schema.SchemaUtils;

public class CustomerPaymentsLoader {

  private final Conditions conditions;

  public CustomerPaymentsLoader(Conditions conditions) {
    this.conditions = conditions;
  }

  public Map<Integer, CustomerPaid> load(Conn conn) throws SQLException {
    Map<Integer, CustomerPaid> paymentsMap = Maps.newHashMap();
    SqlSelect select = new SqlSelect("reg_accounts", conn);
    select.select("amount");
    select.select("equiv_amount");
    select.select("date");
    select.select("curr");
    select.select("curr.name");
    select.select("equiv_curr");
    select.select("equiv_curr.name");
    select.select("analytics");
    select.condition("analytics2", 0);
    // The caller's conditions are applied through extend on the analytics column, which holds the
    // order id.
    select.addConditions(conditions.extend("analytics"));
    select.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));
    Multimap<Integer, CustomerPayment> payments = ArrayListMultimap.create();
    while (select.next()) {
      int orderId = select.getInt("analytics");
      // Amounts are negated, as in CustomerPayments. Both currencies are built from the id and
      // name columns of the row.
      EquivAmount amount = new EquivAmount(select.getCurrency("amount").negate(),
        Currency.of(select.getInt("curr"), select.getString("curr.name")),
        select.getCurrency("equiv_amount").negate(),
        Currency.of(select.getInt("equiv_curr"), select.getString("equiv_curr.name")));
      OptDate date = select.getOptDate("date");
      CustomerPayment orderPayments = new CustomerPayment(amount, date);
      payments.put(orderId, orderPayments);
    }
    // Payments are grouped per order first, so each CustomerPaid is built once from that order's
    // full collection.
    for (int orderId : payments.keySet()) {
      Collection<CustomerPayment> customerPayments = payments.get(orderId);
      paymentsMap.put(orderId, new CustomerPaid(customerPayments));
    }
    return paymentsMap;
  }
}
