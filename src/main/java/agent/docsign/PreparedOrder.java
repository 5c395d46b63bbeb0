/*
 * Immutable pair of an order id and its FinancialGuaranteeChecker result.
 */
package agent.docsign;

import agent.order.FinancialGuaranteeChecker;

public class PreparedOrder {
    public final int orderId;
    public final FinancialGuaranteeChecker.Result fgCheckResult;

    public PreparedOrder(int orderId,
                         FinancialGuaranteeChecker.Result fgCheckResult)
    {
        this.orderId = orderId;
        this.fgCheckResult = fgCheckResult;
    }
}
