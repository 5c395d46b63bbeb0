package financial.calc;

import bl.Configuration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.financial.CurrencyRateProvider;
import core.financial.FinancialFunctionCalculator;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import util.datetime.DateUtil;

/**
 * Компонент для конвертация денежных сумм из одной валюты в другую
 */
public final class CurrencyExchanger {
	/** Соединение для выполнения запросов к БД для получения курсов валют */
	private final Conn conn;
	/** Минимальная и максимальная даты, для которых будет производиться конвертация */
	private final Date minDate, maxDate;
	/** Соответствие кодов валют целочисленным идентификаторам */ 
	private Map<Integer, String> currencyCodes;
	
	private final Map<Date, Map<String, BigDecimal>> dateToCurrToRate = Maps.newHashMap();
	private final CurrencyRateProvider rateProvider = new CurrencyRateProvider(); 
	private final FinancialFunctionCalculator f = new FinancialFunctionCalculator(rateProvider); 
	
	private CurrencyExchanger(Date minDate, Date maxDate, Conn conn) {
		this.conn = conn;
		this.minDate = minDate;
		this.maxDate = maxDate;
	}
	
	/**
	 * Создает экземпляр конвертера курсов валют и предварительно загружает в него курсы валют для заданого диапазона дат
	 * @param first дата, задающая нижнюю границу диапазона дат для загрузки курсов валют
	 * @param last дата, задающая верхнюю границу диапазона дат для загрузки курсов валют
	 * @param conn соединение с БД
	 * @return экземпляр конвертера курсов валют
	 * @throws SQLException в {@link CurrencyExchanger#load(Collection)}
	 */
	public static CurrencyExchanger create(Date first, Date last, Conn conn) throws SQLException {
		// A range with a missing bound is rejected before any query runs.
		if (first == null || last == null) {
			throw new IllegalStateException(
					"Minimal and/or maximal dates are not defined.");
		}
		
		CurrencyExchanger e = new CurrencyExchanger(first, last, conn);
		// An empty list makes load use the whole min..max range.
		e.load(Collections.<Date>emptyList());
		
		return e;
	}

	/**
	 * Создает экземпляр конвертера курсов валют и предварительно загружает в него курсы валют для даты
	 * @param date дата, для которой будут загружены курсы друг к другу всех имеющихся валют
	 * @return экземпляр конвертера курсов валют
	 * @throws SQLException в {@link CurrencyExchanger#create(Set, Conn)}
	 */
	public static CurrencyExchanger create(Date date, Conn conn) throws SQLException {
		return create(Collections.singleton(date), conn);
	}

	/**
	 * @param dates даты, для которых будут загружены курсы друг к другу всех имеющихся валют
	 * @return экземпляр конвертера курсов валют
	 * @throws SQLException в {@link CurrencyExchanger#load(Collection)}
	 */
	public static CurrencyExchanger create(Set<Date> dates, Conn conn) throws SQLException {
		// Removes nulls from the caller's own set, so the set must be mutable.
		if (dates.contains(null)) {
			dates.remove(null);
		}
		if (dates.isEmpty()) {
			throw new IllegalStateException("Dates must not be empty.");
		}
		
		List<Date> sortedDates = Ordering.natural().sortedCopy(dates);
		
		CurrencyExchanger e = new CurrencyExchanger(sortedDates.get(0), sortedDates.get(sortedDates.size()-1), conn);
		
		e.load(sortedDates);
		return e;
	}

	/**
	 * Загружает курсы валют для указанных дат
	 * @param dates даты, для которых будут загружены курсы друг к другу всех имеющихся валют
	 * @throws SQLException при ошибке запроса к БД
	 */
	private void load(Collection<Date> dates) throws SQLException {
		SqlSelect qc = new SqlSelect("currencies", this.conn);
		qc.select("id");
		qc.select("name");
		this.currencyCodes = qc.getIntToString();
		
		SqlSelect qr = new SqlSelect("currencies_rates", this.conn);
		qr.select("currency.name");
		qr.select("rate");
		qr.select("date");
		// Query narrowed by date. Rates for dates outside the loaded set are fetched later through
		// getRate.
		optimizeDateCondition(qr, dates);
		// курсы нацвалюты не загружаются
		qr.not("currency", Configuration.getNationalCurrencyId());
		
		while (qr.next()) {
			Date d = qr.getJavaDate("date");
			Map<String, BigDecimal> m = this.dateToCurrToRate.get(d);
			if (m == null) {
				this.dateToCurrToRate.put(d, new HashMap<String, BigDecimal>());
				m = this.dateToCurrToRate.get(d);
			}
			BigDecimal r = qr.getBigDecimal("rate");
			m.put(qr.getString("currency.name"), r);
		}
	}
	
	/**
	 * Сужает интервал поиска в БД, формируя необходимые условия поиска
	 * @param query запрос к БД, для которого будут сформированы условия поиска
	 * @param dates даты, для которых будут загружены курсы всех имеющихся валют друг к другу
	 */
	private void optimizeDateCondition(SqlSelect query, Collection<Date> dates) {
		if (dates.isEmpty() || dates.size() > MAX_DATES) {
			// With no dates given, or more than MAX_DATES, one range is queried. nextDay makes
			// maxDate inclusive, e.g. 1..5 of a month becomes [1st, 6th).
			query.condition("date", this.minDate, DateUtils.nextDay(this.maxDate));
		} else {
			StringBuilder q = new StringBuilder();
			List<Object> params = Lists.newArrayListWithCapacity(dates.size() * 2); // по два параметра на каждую дату
			
			for (Date date : dates) {
				if (q.length() > 0) {
					q.append(" or ");
				}
				// Each date becomes a half-open day interval with two parameters, e.g. 3 dates
				// give 6 parameters.
				q.append("[date] >= ? and [date] < ?");
				params.add(date);
				params.add(DateUtils.nextDay(date)); // start of next day must be excluded
			}
			
			query.conditionWithParamList(q.toString(), params);
		}
	}

	/** 
	 * Конвертирует сумму из одной валюты в другую. Валюты задаются целочисленным кодами. 
	 * @param amount сумма, которую нужно конвертировать
	 * @param src код исходной валюты
	 * @param tgt код валюты, в которую необходимо конвертировать
	 * @param date дата в которую нужно использовать курс валюты для конвертации суммы
	 */
	public BigDecimal exchange(BigDecimal amount, int src, int tgt, Date date) {
		// Unknown ids map to null codes, and the result is then null.
		return exchange(amount, this.currencyCodes.get(src), this.currencyCodes.get(tgt), date);
	}
	
	/** 
	 * Конвертирует сумму из одной валюты в другую. Валюты задаются целочисленным кодами.
	 * @param amount сумма, которую нужно конвертировать
	 * @param src код исходной валюты
	 * @param tgt код валюты, в которую необходимо конвертировать
	 * @param date дата в которую нужно использовать курс валюты для конвертации суммы
	 */
	public Optional<BigDecimal> exchangeOpt(BigDecimal amount, int src, int tgt, Date date) {
		return Optional.ofNullable(exchange(amount, src, tgt, date));
	}
	
	/**
	 * Конвертирует сумму из одной валюты в другую. Валюты задаются строковыми кодами.
	 * @param amount сумма, которую нужно конвертировать
	 * @param src код исходной валюты
	 * @param tgt код валюты, в которую необходимо конвертировать
	 * @param date дата в которую нужно использовать курс валюты для конвертации суммы
	 */
	public BigDecimal exchange(BigDecimal amount, String src, String tgt, Date date) {
		// Null or empty codes return null instead of failing. The same currency returns the amount
		// unchanged, without checking the date.
		if (src == null || tgt == null || "".equals(src) || "".equals(tgt)) {
			return null;
		} else if (src.equals(tgt)) {
			return amount;
		} else {
			// Conversion is only allowed within the range given at creation, otherwise it throws.
			if (!DateUtil.dateBelongsToInterval(date, this.minDate, this.maxDate)) { 
				throw new IllegalStateException("Date does not belong to interval.");
			}
			
			BigDecimal rate = getRate(src, tgt, date);
			return FinancialFunctionCalculator.exchange(amount, src, tgt, rate);
		}
	}
	
	/**
	 * см {@link #exchange(BigDecimal, String, String, Date)} 
	 */
	public BigDecimal exchange(BigDecimal amount, String src, String tgt, BigDecimal specRate) {
		if (src == null || tgt == null || "".equals(src) || "".equals(tgt)) {
			return null;
		} else if (src.equals(tgt)) {
			return amount;
		} else {
			return FinancialFunctionCalculator.exchange(amount, src, tgt, specRate);
		}
	}

	/**
	 * Вычисляет величину курса из одной валюты к другой на заданную дату: по загруженным курсам,
	 * а при их отсутствии - по данным, хранящимся в БД
	 * @param src код исходной валюты
	 * @param tgt код валюты, в которую необходимо конвертировать
	 * @param date дата, на которую вычисляется курс
	 * @return курс валюты {@code src} к валюте {@code tgt}
	 */
	public BigDecimal getRate(String src, String tgt, Date date) {
		Map<String, BigDecimal> m = this.dateToCurrToRate.get(date);
		
		BigDecimal rate = null;
		if (null != m) {
			// Cached rates are tried first. On a miss, the database is queried on every call, and
			// that result is not cached.
			rate = rateProvider.getRate(src, tgt, m.get(src), m.get(tgt)).orElse(null);
		}
		
		if (rate == null)
			rate = this.f.getRate(src, tgt, date, this.conn);
		
		return rate;
	}
	
	/**
	 * @return соединение с БД, через которое загружались данные
	 */
	public Conn conn() {
		return this.conn;
	}

	/** Максимальное число дат, при котором используется режим сужения поиска
	 * в БД до набора таких выборок по одной дате. При превышении этого порога
	 * выставляется диапазон дат от минимальной из указанных до максимальной.
	 */
	private static final int MAX_DATES = 12;
}
