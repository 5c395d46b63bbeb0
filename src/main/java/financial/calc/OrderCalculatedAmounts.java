/*
 * Holds the consolidated figures of one order: price, discount, cost, net cost and profit in the
 * target currency, plus the consolidation rows behind them. ZERO is returned for orders with
 * nothing computed, and the Money accessors wrap the stored values.
 */
package financial.calc;

import common.base.Money;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;

public class OrderCalculatedAmounts {

	public final BigDecimal price, discount, cost, netCost, profit;
	private final Collection<ConsolidationRow> consolidated;
	public static final OrderCalculatedAmounts ZERO = new OrderCalculatedAmounts(
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
			BigDecimal.ZERO, BigDecimal.ZERO, Collections.<ConsolidationRow> emptyList());

	public OrderCalculatedAmounts(BigDecimal price, BigDecimal discount,
			BigDecimal cost, BigDecimal netCost,
			BigDecimal profit, final Collection<ConsolidationRow> consolidated) {
		this.price = price;
		this.discount = discount;
		this.cost = cost;
		this.netCost = netCost;
		this.profit = profit;
		this.consolidated = consolidated;
	}

	public Collection<ConsolidationRow> getConsolidated() {
		return consolidated;
	}

	public Money price() {
		return Money.valueOf(price);
	}

	public Money discount() {
		return Money.valueOf(discount);
	}

	public Money profit() {
		return Money.valueOf(profit);
	}

	/**
	 * Returns cost minus discount, e.g. 100 and 10 give 90. A null discount leaves the cost as it
	 * is, and a null cost yields zero.
	 */
	public BigDecimal total() {
		BigDecimal cost = this.cost;
		if (this.cost != null && discount != null) {
			cost = this.cost.subtract(discount);
		}
		return cost == null ? BigDecimal.ZERO : cost;
	}

}
