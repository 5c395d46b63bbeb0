/*
 * Holds order count, cost, discount and profit for the latest month and the month before it, and
 * derives absolute and relative changes between the two. Relative changes are fractions, not
 * percentages: 12 orders against 10 gives 0.2.
 */
package tourism.dashboard;

import java.math.BigDecimal;

public class DeltaInfo implements DashboardDataChunk {
	
	public final int lastOrders;
	public final BigDecimal lastCost;
	public final BigDecimal lastDiscount;
	public final BigDecimal lastProfit;
	
	public final int lastButOneOrders;
	public final BigDecimal lastButOneCost;
	public final BigDecimal lastButOneDiscount;
	public final BigDecimal lastButOneProfit;
	
	public DeltaInfo(int lastOrders, BigDecimal lastCost, BigDecimal lastDiscount, BigDecimal lastProfit,
			int lastButOneOrders, BigDecimal lastButOneCost, BigDecimal lastButOneDiscount, BigDecimal lastButOneProfit) {
		this.lastOrders	= lastOrders;
		this.lastCost = lastCost;
		this.lastDiscount = lastDiscount;
		this.lastProfit = lastProfit;
		this.lastButOneOrders = lastButOneOrders;
		this.lastButOneCost = lastButOneCost;
		this.lastButOneDiscount = lastButOneDiscount;
		this.lastButOneProfit = lastButOneProfit;
	}
	
	public int getOrderDelta() {
		return lastOrders - lastButOneOrders;
	}
	
	public BigDecimal getCostDelta() {
		return lastCost.subtract(lastButOneCost);
	}
	
	public BigDecimal getDiscountDelta() {
		return lastDiscount.subtract(lastButOneDiscount);
	}
	
	public BigDecimal getProfitDelta() {
		return lastProfit.subtract(lastButOneProfit);
	}
	
	/**
	 * When the earlier month had no orders the result is 0 if the latest month also has none and 1
	 * otherwise, so growth from nothing shows as 1.0.
	 */
	public double getOrderDeltaPercent() {
		if (lastButOneOrders == 0) {
			if (lastOrders == 0) {
				return 0d;
			} else {
				return 1d;
			}
		}
		return (((double) getOrderDelta()) / lastButOneOrders);
	}
	
	public double getCostDeltaPercent() {
		return getDeltaPercent(lastButOneCost, lastCost);
	}
	
	public double getDiscountDeltaPercent() {
		return getDeltaPercent(lastButOneDiscount, lastDiscount);
	}
	
	public double getProfitDeltaPercent() {
		return getDeltaPercent(lastButOneProfit, lastProfit);
	}
	
	/**
	 * Compares with compareTo so a zero of any scale, such as 0.00, takes the no-base branch;
	 * otherwise cost 150 against 100 gives 50 / 100 = 0.5.
	 */
	private double getDeltaPercent(BigDecimal lastButOne, BigDecimal last) {
		if (lastButOne.compareTo(BigDecimal.ZERO) == 0) {
			if (last.compareTo(BigDecimal.ZERO) == 0) {
				return 0d;
			} else {
				return 1d;
			}
		}
		return (last.subtract(lastButOne).doubleValue() / lastButOne.doubleValue());
	}
	
}
