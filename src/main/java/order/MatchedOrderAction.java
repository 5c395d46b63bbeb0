/*
 * Pairs an order action with an order id; both fields are final.
 */
package order;

import order.model.OrderAction;

public class MatchedOrderAction {

  public final OrderAction orderAction;
  public final int orderId;

  public MatchedOrderAction(OrderAction orderAction, int orderId) {
    this.orderAction = orderAction;
    this.orderId = orderId;
  }
}
