/*
 * Holds the consolidated price, cost, commission, net cost and profit of one service, all fixed at
 * construction.
 */
package financial.calc;

import java.math.BigDecimal;

public class ServiceCalculatedAmounts {

	public ServiceCalculatedAmounts(BigDecimal price, BigDecimal cost, BigDecimal commission,
			BigDecimal netCost, BigDecimal profit) {
		this.price = price;
		this.cost = cost;
		this.commission = commission;
		this.netCost = netCost;
		this.profit = profit;
	}

	private ServiceId serviceId;
	public final BigDecimal price, commission, cost, netCost, profit;

}
