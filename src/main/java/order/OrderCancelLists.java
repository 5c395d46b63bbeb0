/*
 * Input for the cancel dialog: refusal reasons offered as radio choices, and customer states
 * offered in the new-status combobox. Both lists are stored as given.
 */
package order;

import customer.model.CustomerIntrinsicState;
import customer.model.RefusalReason;

import java.util.List;

public class OrderCancelLists {

  public final List<RefusalReason> refusalReasons;
  public final List<CustomerIntrinsicState> refusalFinalStates;

  public OrderCancelLists(List<RefusalReason> refusalReasons,
                          List<CustomerIntrinsicState> refusalFinalStates) {
    this.refusalReasons = refusalReasons;
    this.refusalFinalStates = refusalFinalStates;
  }
}
