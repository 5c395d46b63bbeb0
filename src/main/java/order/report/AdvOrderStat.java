/*
 * Immutable accumulator of order volume, profit, paid-order count and order count. Single orders
 * come from the boolean constructor, and totals are folded with add starting from ZERO.
 */
package order.report;

import common.base.Money;

public class AdvOrderStat {

	final public static AdvOrderStat ZERO = new AdvOrderStat(Money.ZERO, Money.ZERO, 0, 0);

	final public Money volume;
	final public Money profit;
	final public int paid;
	final public int orders;

	public AdvOrderStat(Money volume, Money profit, int paid, int orders) {
		this.volume = volume;
		this.profit = profit;
		this.paid = paid;
		this.orders = orders;
	}

	public AdvOrderStat(Money volume, Money profit, boolean paid) {
		// One order: paid=true gives 1 paid of 1 order, and false gives 0 paid of 1.
		this(volume, profit, paid ? 1 : 0, 1);
	}

	public AdvOrderStat add(AdvOrderStat that) {
		return new AdvOrderStat(
				volume.add(that.volume),
				profit.add(that.profit),
				paid + that.paid,
				orders + that.orders);
	}
}
