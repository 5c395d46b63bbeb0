/*
 * Pairs one customer payment amount, with its equivalent, and its date.
 */
package agent.order.payment;

import common.date.OptDate;

public class CustomerPayment {
  public final EquivAmount amount;
  public final OptDate date;

  public CustomerPayment(EquivAmount amount, OptDate date) {
    this.amount = amount;
    this.date = date;
  }
}
