/*
 * Reacts to register balance changes by refreshing the paid percentages stored on a traveler
 * order. balanceChanged ignores entries whose analytics type is not traveler_order. When
 * AppCore.lanbevio() is true, it also ignores orders whose package flag is false. Entries with no
 * second analytics update client_paid_percent against the order's total cost. Entries whose second
 * analytics is an order service update supplier_paid_percent against the net cost. Both updates
 * are written through the given changelog session.
 */
package agent.order.payment;

import changelog.ChangelogSession;

import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import financial.BalanceChangeListener;

import java.math.BigDecimal;
import java.sql.SQLException;

import order.CompositeAmount;

import schema.SchemaUtils;

import util.sql.SqlUpdate;

public class AgentOrderPaymentUpdater implements BalanceChangeListener {

  @Override
  public void balanceChanged(int orderId, int analyticsType, int analytics2, int analytics2Type, BigDecimal amount,
                             int currId, Conn conn, ChangelogSession session) throws SQLException {
    // Defaults to true, so outside lanbevio mode every order is treated as a package.
    boolean isPackage = true;

    if (analyticsType != travelerOrderOffset()) {
      return;
    }

    if (AppCore.lanbevio()) {
      SqlSelect orderSelect = new SqlSelect("traveler_order", conn);
      orderSelect.select("package");
      orderSelect.condition("id", orderId);
      // Only in lanbevio mode is the order's package flag read from the database.
      isPackage = orderSelect.getBoolean("package");
    }

    if (isPackage) {
      // A zero second analytics marks a customer-level entry, the same filter that
      // CustomerPayments.conditions uses.
      if (analytics2 == 0) {
        updateCustomerPaymentInfo(orderId, conn, session);
      } else if (analytics2Type == serviceOffset()) {
        updateSupplierPaymentInfo(orderId, conn, session);
      }
    }
  }

  private int serviceOffset() {
    // Schema offsets are looked up again on every call instead of being cached.
    return SchemaUtils.getOffset("reg_accounts", "analytics2", "traveler_order_services");
  }

  private int travelerOrderOffset() {
    return SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order");
  }

  public static void updateCustomerPaymentInfo(int orderId, Conn conn, ChangelogSession session) throws SQLException {
    OrderCompositeCosts orderCosts = OrderCostsLoader.getOrderCosts(orderId, conn);
    CompositeAmount orderTotalCost = orderCosts.getOrderTotalCost();
    // percentOf returns an int, so the stored percentage is a whole number.
    int paidNational = PaymentBalanceFinder.getPaid(orderId, conn).client.percentOf(orderTotalCost);
    SqlUpdate update = new SqlUpdate("traveler_order", conn);
    update.setChangelogSession(session);
    update.set("client_paid_percent", paidNational);
    update.condition("id", orderId);
    update.update();
  }

  public static void updateSupplierPaymentInfo(int orderId, Conn conn,
                                               ChangelogSession session) throws SQLException {
    OrderCompositeCosts orderCosts = OrderCostsLoader.getOrderCosts(orderId, conn);
    Paid paid = PaymentBalanceFinder.getPaid(orderId, conn);

    CompositeAmount orderNetCost = orderCosts.getOrderNetCost();
    // The supplier side is measured against the net cost, while the customer side uses the total
    // cost.
    int paidNational = paid.suppliers().percentOf(orderNetCost);
    SqlUpdate update = new SqlUpdate("traveler_order", conn);
    update.setChangelogSession(session);
    update.set("supplier_paid_percent", paidNational);
    update.condition("id", orderId);
    update.update();
  }
}
