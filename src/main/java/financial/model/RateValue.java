/*
 * Exchange rate value paired with a currency symbol, built from Money, from BigDecimal or from a
 * Currency.Rate.
 */
package financial.model;

import common.base.Currency;
import common.base.Money;

import java.math.BigDecimal;

public class RateValue {

    public final String symbol;
    public final Money value;

    public RateValue(Money value, String symbol) {
        this.symbol = symbol;
        this.value = value;
    }

    public RateValue(BigDecimal value, String symbol) {
        this.symbol = symbol;
        // Converts the BigDecimal with Money.valueOf.
        this.value = Money.valueOf(value);
    }

    public static RateValue of(Currency.Rate r) {
        // Takes the rate's value and the symbol of the rate's currency.
        return new RateValue(r.value, r.currency.symbol());
    }
}
