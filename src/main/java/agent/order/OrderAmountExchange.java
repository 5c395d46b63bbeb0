package agent.order;

import bl.Configuration;

import common.base.Currency;
import common.db.Conn;

import core.financial.CurrencyRateProvider;
import core.financial.FinancialFunctionCalculator;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;

/**
 * Exchanges order amounts into the national currency: at the supplier rate fixed in the order when
 * there is one for the currency, otherwise at today's rate.
 */
public class OrderAmountExchange {
	public final Currency nationalCurrency = Configuration.getNationalCurrency();
	private final SupplierRates supplierRates;
	private final CurrencyRateProvider rateProvider = new CurrencyRateProvider();

	public OrderAmountExchange(int orderId, Conn conn) throws SQLException {
		supplierRates = new SupplierRates(orderId, conn);
	}

	/**
	 * Empty when no rate is known for the currency.
	 */
	public Optional<BigDecimal> exchangeToNC(BigDecimal amount, Currency currency, Conn conn) {
		return getRate(currency, conn).map(r -> FinancialFunctionCalculator.exchange(amount, currency.code, nationalCurrency.code, r));
	}

	/**
	 * The rate of the currency against the national currency (1 for the national currency itself).
	 */
	public Optional<BigDecimal> getRate(Currency currency, Conn conn) {
		if (currency.equals(nationalCurrency)) {
			return Optional.of(BigDecimal.ONE);
		}
		Optional<BigDecimal> rate = supplierRates.getFirstRate(currency);
		if (!rate.isPresent()) {
			rate = rateProvider.getRate(currency.code, nationalCurrency.code, LocalDate.now(), conn);
		}
		return rate;
	}
}
