/*
 * Immutable snapshot of today's order, tourist and money figures next to the same figures for one
 * earlier day, whose distance from today is kept in prevDay. Built once by the loader and
 * published to the UI.
 */
package tourism.dashboard;

import java.math.BigDecimal;

public class QuickInfo implements DashboardDataChunk {
	
	public final int todayOrders;
	public final int todayTourists;
	public final BigDecimal todayProfit;
	public final BigDecimal todayIncome;
	public final BigDecimal todayExpenditure;
	
	/**
	 * Negative day count: -1 for yesterday, down to -3 when a Monday reaches back to Friday.
	 */
	public final int prevDay; // сдвиг предыдущего дня относительно сегодня
	
	public final int yesterdayOrders;
	public final int yesterdayTourists;
	public final BigDecimal yesterdayProfit;
	public final BigDecimal yesterdayIncome;
	public final BigDecimal yesterdayExpenditure;
	
	public QuickInfo(int todayOrders, int todayTourists, BigDecimal todayProfit,
			BigDecimal todayIncome, BigDecimal todayExpenditure,
			int prevDay,
			int yesterdayOrders, int yesterdayTourists, BigDecimal yesterdayProfit,
			BigDecimal yesterdayIncome, BigDecimal yesterdayExpenditure) {
		this.todayOrders = todayOrders;
		this.todayTourists = todayTourists;
		this.todayProfit = todayProfit;
		this.todayIncome = todayIncome;
		this.todayExpenditure = todayExpenditure;
		this.prevDay = prevDay;
		this.yesterdayOrders = yesterdayOrders;
		this.yesterdayTourists = yesterdayTourists;
		this.yesterdayProfit = yesterdayProfit;
		this.yesterdayIncome = yesterdayIncome;
		this.yesterdayExpenditure = yesterdayExpenditure;
	}
}
