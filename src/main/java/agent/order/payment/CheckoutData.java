/*
 * Holds, in final fields, one checkout payment: the traveler order id, the payer's id, name and
 * type, and the amount with its currency.
 */
package agent.order.payment;

import common.base.Currency;

import java.math.BigDecimal;

public class CheckoutData {
  public final int travelerOrder;
  public final int payer;
  public final String payerName;
  public final int payerType;
  public final BigDecimal amount;
  public final Currency curr;

  public CheckoutData(int travelerOrder, int payer, String payerName, int payerType, BigDecimal amount, Currency curr) {
    this.travelerOrder = travelerOrder;
    this.payer = payer;
    this.payerName = payerName;
    this.payerType = payerType;
    this.amount = amount;
    this.curr = curr;
  }
}
