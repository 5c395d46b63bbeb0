package agent.order;

import common.base.Currency;

import financial.calc.ServiceId;

import java.math.BigDecimal;

/**
 * One cost row of an order as printed: the amounts in the cost currency and their equivalents in
 * the national currency (NC) at rate. Discount and the NC amounts are null when unknown.
 */
public class OrderCost {
    public final int id;
    public final ServiceId service;
    public final String description;
    public final Currency curr;
    public final BigDecimal rate;
    public final BigDecimal cost;
    public final BigDecimal discount;
    public final BigDecimal netCost;
    public final BigDecimal costNC;
    public final BigDecimal discountNC;
    public final BigDecimal netCostNC;

    public OrderCost(int id, ServiceId service, String description, Currency curr, BigDecimal rate,
                     BigDecimal cost, BigDecimal discount, BigDecimal netCost,
                     BigDecimal costNC, BigDecimal discountNC, BigDecimal netCostNC) {
        this.id = id;
        this.service = service;
        this.description = description;
        this.curr = curr;
        this.rate = rate;
        this.cost = cost;
        this.discount = discount;
        this.netCost = netCost;
        this.costNC = costNC;
        this.discountNC = discountNC;
        this.netCostNC = netCostNC;
    }

    /** Cost less discount. */
    public BigDecimal getTotal() {
        return minus(cost, discount);
    }

    public BigDecimal getTotalNC() {
        return costNC == null ? null : minus(costNC, discountNC);
    }

    /** As in the order form: commission = cost - net_cost. */
    public BigDecimal commission() {
        return minus(cost, netCost);
    }

    public BigDecimal commissionNC() {
        return costNC == null ? null : minus(costNC, netCostNC);
    }

    private static BigDecimal minus(BigDecimal a, BigDecimal b) {
        return b == null ? a : a.subtract(b);
    }
}
