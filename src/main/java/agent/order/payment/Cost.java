/*
 * Holds, in final fields, one cost amount with its currency and a description.
 */
package agent.order.payment;

import common.base.Currency;

import java.math.BigDecimal;

public class Cost {
  public final BigDecimal cost;
  public final Currency curr;
  public final String description;

  public Cost(BigDecimal cost, Currency curr, String description) {
    this.cost = cost;
    this.curr = curr;
    this.description = description;
  }
}
