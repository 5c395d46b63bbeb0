/*
 * Loads the customer payments of one traveler order that were booked in the national currency,
 * grouped by equivalent currency, and lets later code draw them down. load sums amount and
 * equivalent for each equivalent currency. subtractFromPayments takes part or all of a currency's
 * remaining balance, and hasNotUsedPayment reports whether a positive equivalent remains.
 */
package agent.order.payment;

import bl.Configuration;

import com.google.common.collect.Maps;

import common.base.Currency;
import common.base.HasId;
import common.db.Conn;
import common.db.SqlSelect;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import schema.SchemaUtils;

public class CustomerPayments {
  /**
   * Keyed by equivalent currency. Each value holds the running national amount and equivalent for
   * that currency.
   */
  private Map<Currency, EquivAmount> paymentsInNationalCurrency = Maps.newHashMap();

  public static CustomerPayments load(int orderId, Conn conn) throws SQLException {
    return new CustomerPayments().load(conn, orderId);
  }

  private CustomerPayments load(Conn conn, int orderId) throws SQLException {
    Currency nationalCurrency = Configuration.getNationalCurrency();

    SqlSelect select = new SqlSelect("reg_accounts", conn);
    select.select("amount");
    select.select("equiv_amount");
    select.select("equiv_curr");
    select.select("equiv_curr.name");
    conditions(select, orderId);
    // Only register rows whose amount currency is the national currency are read.
    select.condition("curr", new HasId[] {nationalCurrency});
    while (select.next()) {
      int equivCurrId = select.getInt("equiv_curr");
      // Rows with no equivalent currency are skipped.
      if (equivCurrId == 0) continue;
      Currency currency = Currency.get(select.getString("equiv_curr.name"), equivCurrId);
      // Amounts are negated, so a register row with a negative amount becomes a positive payment.
      // Rows of the same currency are added together.
      EquivAmount amount = new EquivAmount(select.getCurrency("amount").negate(), nationalCurrency,
        select.getCurrency("equiv_amount").negate(), currency);
      if (paymentsInNationalCurrency.containsKey(currency)) amount = amount.add(paymentsInNationalCurrency.get(currency));
      paymentsInNationalCurrency.put(currency, amount);
    }
    return this;
  }

  /**
   * Selects customer-level rows of a traveler order: the analytics type is traveler_order and
   * there is no second analytics.
   */
  public static void conditions(SqlSelect select, int orderId) {
    select.condition("analytics", orderId);
    select.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));
    select.condition("analytics2", 0);
  }

  public static void conditions(SqlSelect select, Collection<Integer> orderIds) {
    select.condition("analytics", orderIds);
    select.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));
    select.condition("analytics2", 0);
  }

  public boolean hasNotUsedPayment(Currency currency) {
    if (paymentsInNationalCurrency.containsKey(currency)) {
      return paymentsInNationalCurrency.get(currency).equiv.compareTo(BigDecimal.ZERO) > 0;
    }
    return false;
  }

  /**
   * The currency must already be in the map, because the value returned by get is dereferenced. If
   * the remaining equivalent exceeds amount, for example 300 against 100, a proportional part for
   * 100 is used. Otherwise the whole remaining payment is used. The used part is subtracted from
   * the stored balance.
   */
  public EquivAmount subtractFromPayments(BigDecimal amount, Currency currency) {
    EquivAmount payment = paymentsInNationalCurrency.get(currency);
    EquivAmount paymentToUse = payment;
    if (payment.equiv.compareTo(amount) > 0) {
      paymentToUse = payment.proportionToEquiv(amount);
    }
    paymentsInNationalCurrency.put(currency, payment.subtract(paymentToUse));
    return paymentToUse;
  }
}
