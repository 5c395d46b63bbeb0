/*
 * Holds USD and EUR rates for today and tomorrow in final fields.
 */
package agent.lanbevio.rate;

import java.math.BigDecimal;

public class InternalRates {
	public final BigDecimal usdToday;
	public final BigDecimal eurToday;
	public final BigDecimal usdTomorrow;
	public final BigDecimal eurTomorrow;

	public InternalRates(BigDecimal usdToday, BigDecimal eurToday, BigDecimal usdTomorrow, BigDecimal eurTomorrow) {
		this.usdToday = usdToday;
		this.usdTomorrow = usdTomorrow;
		this.eurToday = eurToday;
		this.eurTomorrow = eurTomorrow;
	}

	/**
	 * Both tomorrow rates are left null here, so readers must check them before use.
	 */
	public InternalRates(BigDecimal usdToday, BigDecimal eurToday) {
		this(usdToday, eurToday, null, null);
	}
}
