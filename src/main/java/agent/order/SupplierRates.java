/*
 * Loads one order's supplier rates when constructed, grouped first by service and then by
 * currency. All later queries read only this in-memory map, so rates changed after construction
 * are not seen.
 */
package agent.order;

import com.google.common.collect.Maps;

import common.base.Currency;
import common.db.Conn;
import common.db.SqlSelect;

import financial.calc.ServiceId;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;

public class SupplierRates {

	private final int order;
	private final Conn conn;
	/**
	 * Stays null when the order has no nonzero rates, which is why the lookups check for null.
	 */
	Map<ServiceId, Map<Currency, BigDecimal>> rates;

	public SupplierRates(int orderId, Conn conn) throws SQLException {
		order = orderId;
		this.conn = conn;
		load();
	}

	private void load() throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order_supplier_rates", conn);
		select.select("service");
		select.select("curr");
		select.select("curr.name");
		select.select("rate");
		select.condition("service.traveler_order", order);
		while (select.next()) {
			BigDecimal rate = select.getCurrency("rate");
			// compareTo treats 0 and 0.00 as equal, so every zero rate is skipped whatever its
			// scale; equals would not skip 0.00.
			if (BigDecimal.ZERO.compareTo(rate) == 0) {
				continue;
			}
			ServiceId service = new ServiceId(select.getInt("service"));
			Currency currency = Currency.get(select.getString("curr.name"), select.getInt("curr"));
			if (rates == null) {
				// A LinkedHashMap keeps services in query row order, and getFirstRate depends on
				// that order.
				rates = Maps.newLinkedHashMap();
			}
			Map<Currency, BigDecimal> serviceRates = rates.get(service);
			if (serviceRates == null) {
				serviceRates = Maps.newHashMap();
				rates.put(service, serviceRates);
			}
			serviceRates.put(currency, rate);
		}
	}

	public boolean isRateDefined(ServiceId serviceId, Currency currency) {
		return rates != null && rates.containsKey(serviceId) && rates.get(serviceId).containsKey(currency);
	}

	/**
	 * Does not check for missing entries, so call it only after isRateDefined returned true for
	 * the same service and currency.
	 */
	public BigDecimal getRate(ServiceId id, Currency currency) {
		return rates.get(id).get(currency);
	}

	/**
	 * Returns the rate for the currency from the first service, in load order, that defines one.
	 */
	public Optional<BigDecimal> getFirstRate(Currency currency) {
		if (rates == null) {
			return Optional.empty();
		}
		Optional<BigDecimal> rate = Optional.empty();
		for (Map<Currency, BigDecimal> map : rates.values()) {
			if (map.containsKey(currency)) {
				rate = Optional.of(map.get(currency));
				break;
			}
		}

		return rate;
	}
}
