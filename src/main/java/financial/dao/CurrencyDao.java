/*
 * Reads the currency list and reads and writes exchange rates. Currencies are loaded from the
 * currencies table and sorted with the national currency first, then USD, then EUR; loadRates uses
 * that list to resolve the currency of each rate row. The static helpers add, change or delete
 * single rates, rename a currency, and create a currency, optionally making it the national and
 * main currency in the configuration row.
 */
package financial.dao;

import bl.Configuration;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import common.base.Currency;
import common.base.Money;
import common.base.StreamUtils;
import common.date.LocalDateInterval;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import util.sql.SqlUpdate;

public class CurrencyDao extends Dao<Currency> {

	/**
	 * Counts the rate rows on the given date whose currency code differs from the given currency's
	 * code, and treats two or more as downloaded. For example, USD and EUR rows on that date give
	 * 2 and return true, while a single row returns false.
	 */
	public static boolean isRatesDownloaded(Currency currency, LocalDate date, Conn conn) throws SQLException {
		SqlSelect query = new SqlSelect("currencies_rates", conn);
		query.select(Aggregate.COUNT, "id");
		query.condition("date", date);
		query.conditionWithParamList("[currency.name] <> ?", Lists.newArrayList(currency.code));
		int count = query.getInt("id");
		return count >= 2;
	}

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect query = new SqlSelect("currencies", conn);
		query.select("id");
		query.select("name");
		return query;
	}

	@Override
	protected List<Currency> sort(List<Currency> list) {
		Currency nationalCurrency = Configuration.getNationalCurrency();
		// Each step puts a matching currency before a non-matching one, giving the national
		// currency first, then USD, then EUR. All other currencies compare as equal and keep their
		// input order, because the sorted copy is stable.
		Ordering<Currency> ordering = Ordering.from((o1, o2) -> ComparisonChain.start()
				.compareTrueFirst(o1.equals(nationalCurrency), o2.equals(nationalCurrency))
				.compareTrueFirst("USD".equals(o1.code), "USD".equals(o2.code))
				.compareTrueFirst("EUR".equals(o1.code), "EUR".equals(o2.code))
				.result());
		return ordering.immutableSortedCopy(list);
	}

	@Override
	public Currency model(SqlSelect query, int index) throws SQLException {
		return Currency.get(query.getString("name"), query.getInt("id"));
	}

	@Override
	public int store(Currency model, Conn conn) throws SQLException {
		throw new RuntimeException("Not implemented yet");
	}

	public List<Currency.Rate> loadRates(LocalDateInterval period, Conn conn) throws SQLException {
		// Rates are limited to the loaded currencies so that index.get can resolve the currency of
		// every fetched rate.
		List<Currency> currencies = load(conn);
		Map<Integer, Currency> index = StreamUtils.index(currencies, Currency::getId);
		SqlSelect query = new SqlSelect("currencies_rates", conn);
		query.select("id");
		query.select("currency");
		query.select("date");
		query.select("rate");
		query.condition("currency", index.keySet());
		query.condition("date", period);
		query.notNull("date");
		List<Currency.Rate> list = query.fetch(rs -> new Currency.Rate(
				rs.getInt("id"),
				index.get(rs.getInt("currency")),
				rs.getLocalDate("date").orElseGet(LocalDate::now),
				rs.getMoney("rate")
		));
		LocalDate today = LocalDate.now();
		LocalDate tomorrow = today.plusDays(1);
		// Applies only when the period ends today or earlier. The recursive call's period ends
		// tomorrow, which is not before tomorrow, so the recursion goes only one level deep. The
		// fetched list is copied into an ArrayList before anything is appended to it.
		if (period.end.isBefore(tomorrow)) {
			// also include the rates from yesterday to tomorrow
			list = Lists.newArrayList(list);
			list.addAll(loadRates(new LocalDateInterval(today.minusDays(1), tomorrow), conn));
		}
		return list;
	}

	public static void deleteRate(int id, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("currencies_rates", conn);
		update.condition("id", id);
		update.delete();
	}

	public static void updateRate(int rateId, Money value, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("currencies_rates", conn);
		update.set("rate", value);
		update.updateWithId(rateId);
	}

	/**
	 * Upserts the rate for one currency and date. An id of 0 from the lookup means no row was
	 * found, so a row with the date, currency and rate is inserted; otherwise only the rate of the
	 * existing row is overwritten. Either way the row id is returned.
	 */
	public static int addRate(Money value, Currency currency, LocalDate date, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("currencies_rates", conn);
		select.select("id");
		select.condition("date", date);
		select.condition("currency", currency.getId());
		int id = select.getInt("id");
		SqlUpdate update = new SqlUpdate("currencies_rates", conn);
		update.set("rate", value);
		if (id == 0) {
			update.set("date", date);
			update.set("currency", currency);
			id = update.inserted();
		} else {
			update.updateWithId(id);
		}
		return id;
	}

	/**
	 * Renames the currency row and returns a new Currency with the same id and the new code; the
	 * instance passed in keeps its old code.
	 */
	public static Currency changeCurrencyCode(Currency currency, String newCode, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("currencies", conn);
		update.set("name", newCode);
		update.updateWithId(currency.getId());
		return new Currency(currency.getId(), newCode);
	}

	public static Currency insert(String currencyName, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("currencies", conn);
		update.set("name", currencyName);
		int currencyId = update.inserted();
		return new Currency(currencyId, currencyName);
	}

	public static Currency insertAndSetAsNational(String currencyName, Conn conn) throws SQLException {
		Currency currency = insert(currencyName, conn);
		SqlUpdate update = new SqlUpdate("configuration", conn);
		update.set("national_currency", currency.getId());
		update.set("main_currency", currency.getId());
		// The configuration is written to its row with id 1, where the new currency becomes both
		// the national and the main currency.
		update.updateWithId(1);
		return currency;
	}

}
