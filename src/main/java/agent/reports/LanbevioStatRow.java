/*
 * Accumulates one supplier's totals for the statistics form: the id and name are fixed at
 * construction, and each addOrderInfo call adds one service's tourists and amounts and bumps the
 * count.
 */
package agent.reports;

import java.math.BigDecimal;

public class LanbevioStatRow {
	public final int lanbevioId;
	public final String lanbevio;
	private BigDecimal price, netCost, commission;
	private int orderCount, touristCount;
	
	/**
	 * Every sum starts at zero so the first addOrderInfo call can add to it directly.
	 */
	public LanbevioStatRow(int lanbevioId, String lanbevio) {
		this.lanbevioId = lanbevioId;
		this.lanbevio = lanbevio;
		price = BigDecimal.ZERO;
		netCost = BigDecimal.ZERO;
		commission = BigDecimal.ZERO;
		orderCount = 0;
	}

	public BigDecimal getPrice() {
		return price;
	}
	
	BigDecimal getNetCost() {
		return netCost;
	}

	BigDecimal getCommission() {
		return commission;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public int getTouristCount() {
		return touristCount;
	}

	/**
	 * BigDecimal.add returns a new value, so each sum field is reassigned rather than changed in
	 * place.
	 */
	void addOrderInfo(int touristCount, BigDecimal price, BigDecimal netCost, BigDecimal commission) {
		this.price = this.price.add(price);
		this.netCost = this.netCost.add(netCost);
		this.commission = this.commission.add(commission);
		this.touristCount += touristCount;
		this.orderCount ++;
	}
}
