/*
 * Supplies a rate as a BigDecimal for a given currency.
 */
package agent.order;

import common.base.Currency;

import java.math.BigDecimal;

public interface RateProvider {

	BigDecimal getRate(Currency currency);
}
