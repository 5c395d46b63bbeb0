/*
 * Holds an amount in one currency paired with its equivalent in a second currency, and does
 * arithmetic on both halves together. add and subtract require matching currency pairs and combine
 * each side on its own, while proportionToEquiv rescales the pair so the equivalent side becomes a
 * given value and the amount follows by the same ratio. Each operation returns a new instance and
 * leaves the operands unchanged.
 */
package agent.order.payment;

import bl.calc.Processor;

import common.base.Currency;
import common.base.Money;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import order.CompositeAmount;

public final class EquivAmount {
	public final BigDecimal amount;
	public final Currency curr;
	public final BigDecimal equiv;
	public final Currency equivCurr;
	
	/**
	 * Rejecting nulls here means the currency checks and arithmetic below never meet a null field.
	 */
	public EquivAmount(BigDecimal amount, Currency curr, BigDecimal equiv, Currency equivCurr) {
		if (amount == null || curr == null || equiv == null || equivCurr == null)
			throw new IllegalArgumentException("All arguments must not be null");
		
		this.amount = amount;
		this.curr = curr;
		this.equiv = equiv;
		this.equivCurr = equivCurr;
	}
	
	/**
	 * Both the amount currency and the equivalent currency must match, otherwise the sums would
	 * mix units.
	 */
	private void checkEqualCurrencies(EquivAmount that) {
		if (!that.curr.equals(this.curr) || !that.equivCurr.equals(this.equivCurr))
            throw new IllegalArgumentException("Can't add amounts in different currencies");
	}
	
	public EquivAmount add(EquivAmount that) {
		checkEqualCurrencies(that);
		return new EquivAmount(this.amount.add(that.amount),
							   this.curr,
							   this.equiv.add(that.equiv),
							   this.equivCurr);
	}
	
	public EquivAmount subtract(EquivAmount that) {
		checkEqualCurrencies(that);
		return new EquivAmount(this.amount.subtract(that.amount), 
							   this.curr, 
							   this.equiv.subtract(that.equiv),
							   this.equivCurr);
	}
	
	/**
	 * @param proportion proportion is a value in equivCurr
	 */
	public EquivAmount proportionToEquiv(BigDecimal proportion) {
		// A zero equivalent would make the ratio divide by zero, so a zero pair is returned
		// instead. Otherwise, with amount 200, equiv 100 and proportion 50, the ratio is 0.5
		// (computed with Processor.MC), giving amount 100 and equiv 50.
		if (this.equiv.compareTo(BigDecimal.ZERO) == 0)
			return new EquivAmount(BigDecimal.ZERO, curr, BigDecimal.ZERO, equivCurr);
		else
			return new EquivAmount(this.amount.multiply(proportion.divide(this.equiv, Processor.MC)),
									this.curr, 
									proportion,
									this.equivCurr);
	}
	
	public Money amount() {
		return Money.valueOf(amount);
	}
	
	public Money equiv() {
		return Money.valueOf(equiv);
	}
	
	public CompositeAmount equivComposite() {
		final Map<Currency, BigDecimal> m = Collections.singletonMap(equivCurr, equiv);
		return new CompositeAmount(m);
	}
}
