/*
 * Advertising statistics for one source, and optionally one country, carrying profit, volume,
 * tourist count and order count. with relabels a row under another source.
 */
package order.report;

import common.base.Money;

import customer.model.Adv;

import tourism.model.Country;

public class AdvStatRow {
	public final Adv adv;
	public final Country country;
	public final Money profit;
	public final Money volume;
	public final int tourists;
	public final int orders;

	public AdvStatRow(Adv adv, Country country, Money profit, Money volume, int tourists, int orders) {
		this.country = country;
		this.adv = adv;
		this.profit = profit;
		this.volume = volume;
		this.tourists = tourists;
		this.orders = orders;
	}

	public AdvStatRow with(Adv adv) {
		// Copies every measure unchanged, so only the source label differs.
		return new AdvStatRow(adv, country, profit, volume, tourists, orders);
	}

	public AdvStatRow add(AdvStatRow that) {
		// Sums the measures but keeps this row's adv and country; that row's labels are dropped.
		// For example, orders 4 and 1 give 5 under the receiver's source and country.
		return new AdvStatRow(
				adv,
				country,
				profit.add(that.profit),
				volume.add(that.volume),
				tourists + that.tourists,
				orders + that.orders
		);
	}
}
