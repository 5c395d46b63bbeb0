/*
 * Result of the order cancel dialog: the refusal reason and its optional details, wrapped as a
 * Customer.Refusal, plus the customer state chosen after cancellation.
 */
package order;

import customer.model.Customer;
import customer.model.CustomerIntrinsicState;
import customer.model.RefusalReason;

public class OrderCancelData {

  public final Customer.Refusal refusal;
  public final CustomerIntrinsicState newCustomerState;

  public OrderCancelData(RefusalReason reason,
                         String details,
                         CustomerIntrinsicState newCustomerState) {
    this.refusal = new Customer.Refusal(reason, details);
    this.newCustomerState = newCustomerState;
  }
}
