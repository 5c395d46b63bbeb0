/*
 * Pairs the client's payments, held as one CompositeAmount, with payments to suppliers kept per
 * service. supplierTotal and suppliers both sum the supplier map, one by a stream reduction from
 * CompositeAmount.ZERO and the other by a loop from a new empty amount. A static helper tests
 * whether any currency in an amount falls below minus one.
 */
package agent.order.payment;

import common.base.Currency;

import financial.calc.ServiceId;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import order.CompositeAmount;

public class Paid {
	private static final Paid ZERO = new Paid(
		CompositeAmount.ZERO, Collections.emptyMap()
	);
	
	public final CompositeAmount client;
	public final Map<ServiceId, CompositeAmount> supplier;
	
	public Paid(final CompositeAmount given, final Map<ServiceId, CompositeAmount> take) {
		this.client = given;
		this.supplier = take;
	}
	
	public CompositeAmount supplierTotal() {
		return supplier.values().stream().reduce(
			CompositeAmount.ZERO, CompositeAmount::add, CompositeAmount::add
		);
	}
	
	/**
	 * Stops at the first currency below −1. For example, amounts of −0.5 and −2 return true once
	 * −2 is reached, while an amount of exactly −1 alone returns false.
	 */
	public static boolean hasAmountLessThanMinusOne(final CompositeAmount a) {
		boolean r = false;
		BigDecimal minusOne = BigDecimal.ONE.negate();
		for (Currency c : a.currencies()) {
			r |= a.amount(c).compareTo(minusOne) < 0; 
			if (r) {
				break;
			}
		}
		
		return r;
	}
	
	public CompositeAmount suppliers() {
		CompositeAmount r = new CompositeAmount();
		
		for (CompositeAmount a : supplier.values()) {
			r = r.add(a);
		}
		
		return r;
	}
	
	public static Paid zero() {
		return ZERO;
	}
}
