/*
 * Immutable report row holding one advertising source's counts of new tourists, orders and paid
 * orders, plus sales volume and profit. It implements TreeNode.Weight so rows can be summed.
 */
package order.report;

import common.base.Money;
import common.base.TreeNode;

import customer.model.Adv;

public final class AdvEffRow implements TreeNode.Weight<AdvEffRow> {
	public final Adv adv;
	public final int newTourists;
	public final int orders;
	public final int paidOrders;
	public final Money volume;
	public final Money profit;

	public AdvEffRow(Adv adv, int newTourists, int orders, int paidOrders, Money volume, Money profit) {
		this.adv = adv;
		this.newTourists = newTourists;
		this.orders = orders;
		this.paidOrders = paidOrders;
		this.volume = volume;
		this.profit = profit;
	}

	@Override
	public AdvEffRow add(AdvEffRow that) {
		// Adds every count and amount field by field but keeps this row's adv and drops that.adv;
		// for example, orders 3 and 2 give a row with 5 orders under the receiver's source.
		return new AdvEffRow(
				adv,
				newTourists + that.newTourists,
				orders + that.orders,
				paidOrders + that.paidOrders,
				volume.add(that.volume),
				profit.add(that.profit));
	}

	@Override
	public boolean isZero() {
		// True only when all five measures are zero; the adv is not looked at.
		return newTourists == 0 && orders == 0 && paidOrders == 0 && volume.isZero() && profit.isZero();
	}
}
