/*
 * Immutable totals for orders dated from the first of the current month through today: order and
 * tourist counts, profit, cost and discount.
 */
package tourism.dashboard;

import java.math.BigDecimal;

public class ThisMonthInfo implements DashboardDataChunk {
	
	public final int orders;
	public final int tourists;
	public final BigDecimal profit;
	public final BigDecimal cost;
	public final BigDecimal discount;
	
	public ThisMonthInfo(int orders, int tourists, BigDecimal profit,
			BigDecimal cost, BigDecimal discount) {
		this.orders	= orders;
		this.tourists = tourists;
		this.profit = profit;
		this.cost = cost;
		this.discount = discount;
	}
	
}
