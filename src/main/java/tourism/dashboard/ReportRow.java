/*
 * One labelled line of a dashboard report with order and tourist counts, cost and profit;
 * immutable, so running totals are kept by building new rows.
 */
package tourism.dashboard;

import java.math.BigDecimal;

public class ReportRow {
	
	public final String name;
	public final int orders;
	public final int tourists;
	public final BigDecimal cost;
	public final BigDecimal profit;
	
	public ReportRow(String name, int orders, int tourists, BigDecimal cost, BigDecimal profit) {
		this.name = name;
		this.orders = orders;
		this.tourists = tourists;
		this.cost = cost;
		this.profit = profit;
	}
}
