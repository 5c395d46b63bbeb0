/*
 * Fetches official exchange rates against the configured national currency from a remote feed
 * chosen by that currency's code, and stores them in the currencies_rates table. The
 * three-argument downloadRates returns early in offline mode, and also when CurrencyDao reports
 * that rates for that date are already stored. Otherwise download loads the codes and ids of the
 * non-national currencies, fetches a code-to-rate map through the matching parser, rounds each
 * rate to four decimals and inserts or updates one row per matched code. Each parser returns a map
 * keyed by currency code, holding rates per single unit. Checked failures from the network,
 * parsing and SQL reach callers of the three-argument downloadRates wrapped in
 * RateDownloadException.
 */
package financial;

import bl.Configuration;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.CharStreams;

import common.base.Currency;
import common.base.Try;
import common.base.util.Log;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.util.XML;
import common.web.HtmlNavigation;
import common.web.HtmlParseException;
import common.web.WebClient;
import common.xml.XmlNavException;
import common.xml.XmlNode;

import core.AbstractApplication;
import core.financial.CurrencyRateProvider;

import financial.dao.CurrencyDao;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

import util.Curr;
import util.sql.SqlUpdate;

public class CurrencyRateDownloader {

	static {
		// Runs once when the class loads and replaces the JVM-wide default cookie handler, so
		// every URL connection in the process, not only these downloads, keeps and sends cookies
		// from any site.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/**
	 * Wraps the checked exceptions of the download path so that the public three-argument
	 * downloadRates declares one exception type; the cause keeps the original failure.
	 */
	public static class RateDownloadException extends Exception {
		public RateDownloadException(Throwable e) {
			super(e);
		}
	}

	public void downloadRates(Currency currency, LocalDate date, Conn conn) throws RateDownloadException {
		// In offline mode the call returns without touching the network or the DB, and without
		// signalling that nothing was done.
		if (!fetchAllowed()) return;
		try {
			// Skips the download when CurrencyDao already reports rates for this currency and
			// date, so repeated calls for one day cost only one DB check.
			if (!CurrencyDao.isRatesDownloaded(currency, date, conn))
				download(currency, date, conn);
		} catch (IOException | HtmlParseException | JDOMException | SQLException | XmlNavException e) {
			throw new RateDownloadException(e);
		}
	}

	private boolean fetchAllowed() {
		return !AbstractApplication.offlineMode;
	}

	/**
	 * Downloads rates for national currency at specified date and saves them into DB.
	 */
	public static void download(LocalDate date) throws JDOMException, SQLException, XmlNavException, HtmlParseException, IOException {
		// Opens its own connection, which try-with-resources closes, and uses the configured
		// national currency; unlike the instance downloadRates it checks neither offline mode nor
		// whether rates already exist.
		CurrencyRateDownloader downloader = new CurrencyRateDownloader();
		Currency currency = Configuration.getNationalCurrency();
		try (Conn conn = Conn.create()) {
			downloader.download(currency, date, conn);
		}
	}

	private void download(Currency currency, LocalDate date, Conn conn) throws SQLException, JDOMException, XmlNavException, HtmlParseException, IOException {
		// The national currency is excluded from these codes, so a feed entry for it is never
		// stored.
		Map<String, Integer> codeToId = loadCodeIds(currency, conn);
		// This is read before anything is written, so rows inserted in this pass do not change the
		// insert-or-update choice made for later codes.
		Set<Integer> currencyWithExistRate = getCurrenciesWithExistRate(date, conn);
		// Only codes known in the currencies table are requested; a parser that ignores this set
		// may return extra codes, which the containsKey test below drops.
		Map<String, BigDecimal> rates = downloadRates(currency, date, codeToId.keySet());
		// With no rates or no known currencies, nothing is written and markUpdated is not called.
		if (rates.size() > 0 && codeToId.size() > 0) {
			for (Map.Entry<String, BigDecimal> entry : rates.entrySet()) {
				String code = entry.getKey();
				if (codeToId.containsKey(code)) {
					int idToStore = codeToId.get(code);
					BigDecimal rate = entry.getValue();
					// saveRate updates when the id is in the set read above and inserts otherwise;
					// its boolean result is not checked here.
					saveRate(idToStore, date, getRateForStoring(rate), currencyWithExistRate.contains(idToStore), conn);
				}
			}
			// Called once after the whole loop, even when no returned code matched a known
			// currency.
			CurrencyRateProvider.markUpdated();
		}
	}

	/**
	 * Writes bypass the changelog. An update matches on both date and currency, so it touches only
	 * that currency's row for the day. Returns whether at least one row was affected.
	 */
	private boolean saveRate(int currencyId, LocalDate date, BigDecimal rate, boolean rateExists, Conn conn) throws SQLException {
		SqlUpdate u = new SqlUpdate("currencies_rates", conn);
		u.disableChangelog();
		u.set("currency", currencyId);
		u.set("date", date);
		u.set("rate", rate);
		if (rateExists) {
			u.condition("date", date);
			u.condition("currency", currencyId);
			return u.update() > 0;
		} else {
			return u.insert() > 0;
		}
	}

	private Set<Integer> getCurrenciesWithExistRate(LocalDate date, Conn conn) throws SQLException {
		SqlSelect s = new SqlSelect("currencies_rates", conn);
		s.select("id");
		s.condition("date", date);
		// The id column of the rate rows for the date becomes an immutable set, used only for
		// membership tests.
		return ImmutableSet.copyOf(s.getIntList("id"));
	}

	/**
	 * Loads map "currency code"->"currency id" from DB.
	 */
	private Map<String, Integer> loadCodeIds(Currency nationalCurrency, Conn db) throws SQLException {
		SqlSelect s = new SqlSelect("currencies", db);
		s.select("name");
		s.select("id");
		// Excludes the national currency by name; the names read here become the map keys that are
		// matched against the codes returned by the feeds.
		s.not("name", nationalCurrency.code);
		Map<String, Integer> map = Maps.newHashMap();
		while (s.next()) {
			map.put(s.getString("name"), s.getInt("id"));
		}
		return map;
	}

	private BigDecimal getRateForStoring(BigDecimal rate) {
		// Rounds to four decimal places, half up: 27.501250 becomes 27.5013 and 1.23444 becomes
		// 1.2344.
		return rate.setScale(4, RoundingMode.HALF_UP);
	}

	/**
	 * Downloads rates for specified date.
	 * @return map of rates to some or all currencies.
	 *         Map is keyed by {@link Currency#code}; map values are rates
	 *         for one "unit".
	 */
	public Map<String, BigDecimal> downloadRates(Currency nationalCurrency, LocalDate date, Set<String> currencies) 
			throws IOException, JDOMException, XmlNavException, HtmlParseException 
	{
		// Both Belarusian codes share one parser; an unsupported national currency yields an empty
		// map, so download writes nothing.
		switch (nationalCurrency.code) {
		case "RUB": return getRatesToRouble(date, currencies);
		case "UAH": return getRatesToHrivna(date, currencies);
		case "BYR":
		case "BYN": return getRatesToBelRouble(date, currencies);
		// The tenge parser does not take the requested set and always returns the same three
		// codes.
		case "KZT": return getRatesToTenge(date);
		case "MDL": return getRatesToLei(date, currencies);
		case "AZN": return getRatesToManat(date, currencies);
		default: return Collections.emptyMap(); }
	}

	/**
	 * Downloads rates to Russian roubles at specified date.
	 * @return map of rates to some or all currencies.
	 *         Map is keyed by {@link Currency#code}; map values are rates
	 *         for one "unit".
	 */
	private Map<String, BigDecimal> getRatesToRouble(LocalDate date, Set<String> currencies) throws IOException {
		// The requested date goes into the query as day/month/year, while the response's Date
		// attribute is compared below in day.month.year form.
		String uri = "http://www.cbr.ru/scripts/XML_daily.asp?date_req=" + format(date, "dd/MM/yyyy");
		try (InputStream is = new URL(uri).openStream()) {
			String xml = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
			// A leading byte-order mark is removed before parsing, so the text starts with the XML
			// declaration.
			xml = xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
			Document dom = XML.parse(new StringReader(xml));
			Element root = dom.getRootElement();
			DayOfWeek dayOfWeek = date.getDayOfWeek();
			// The weekday tested is that of the requested date, but the holiday test looks at
			// today's date. Asking for a Monday and receiving the preceding Saturday's list is
			// accepted. Asking for a Wednesday and receiving another day's list gives an empty
			// map, unless today is one of the holiday days.
			if (!XML.attr("Date", root).equals(format(date, "dd.MM.yyyy")) && !isAfterWeekendOrHoliday(dayOfWeek))
				//Rates for another date are accepted only after weekends or holidays
				return Collections.emptyMap();
			Map<String, BigDecimal> result = Maps.newHashMap();
			for (Element e : root.getChildren()) {
				// CharCode and Nominal are read for every entry, so an entry missing either child
				// fails with a NullPointerException even when its code was not requested.
				String charCode = e.getChild("CharCode", e.getNamespace()).getTextTrim();
				String nominal = e.getChild("Nominal", e.getNamespace()).getTextTrim();
				if (currencies.contains(charCode)) {
					BigDecimal rate = Curr.parseCurrencyString(e.getChild("Value", e.getNamespace()).getTextTrim());
					// Nominal is the number of units the quoted value refers to; it is passed to
					// applyUnitToRate to give the per-unit rate that the returned map promises.
					rate = CurrencyRateProvider.applyUnitToRate(rate, Integer.parseInt(nominal));
					result.put(charCode, rate);
				}
			}
			return result;
		}
	}

	/**
	 * Sunday and Monday count as following a non-trading day; for any other weekday the result
	 * comes from isAfterHoliday.
	 */
	private boolean isAfterWeekendOrHoliday(DayOfWeek dayOfWeek) {
		return dayOfWeek == DayOfWeek.SUNDAY || dayOfWeek == DayOfWeek.MONDAY || isAfterHoliday();
	}

	/**
	 * Compares today's date, not the requested one, against two fixed calendar days.
	 */
	private boolean isAfterHoliday() {
		LocalDate now = LocalDate.now();
		return now.isEqual(LocalDate.of(2021, 2, 24)) || now.isEqual(LocalDate.of(2021, 3, 9)); 
	}

	/**
	 * Uses DateTimeFormatter pattern letters; for example, dd/MM/yyyy gives day, month and
	 * four-digit year separated by slashes.
	 */
	private String format(LocalDate date, String pattern) {
		return date.format(DateTimeFormatter.ofPattern(pattern));
	}

	/**
	 * Downloads exchange rates for hrivna at specified date.
	 * @return map of rates to some or all currencies.
	 *         Map is keyed by {@link Currency#code}; map values are rates
	 *         for one "unit".
	 */
	private Map<String, BigDecimal> getRatesToHrivna(LocalDate date, Set<String> currencies) throws IOException, XmlNavException, JDOMException {
		String url = "http://www.bank.gov.ua/control/en/curmetal/currency/search?formType=searchFormDate&time_step=daily&execute=Search&date=" + format(date, "dd.MM.yyyy") + "&outer=xml";
		String xml = new WebClient(url).getAndDisconnect();
		return getUahRates(xml, currencies);
	}

	private Map<String, BigDecimal> getUahRates(String xml, Set<String> currencies) throws XmlNavException, JDOMException, IOException {
		Map<String, BigDecimal> rates = Maps.newHashMap();
		SAXBuilder sb = new SAXBuilder();
		// External general and parameter entities and external DTD loading are switched off, so
		// parsing the response does not fetch further resources named inside it.
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document dom = sb.build(new StringReader(xml));
		for (XmlNode node : new XmlNode(dom).children("currency")) {
			String code = node.child("letter_code").text();
			if (currencies.contains(code)) {
				XmlNode nodeBase = node.child("number_of_units");
				XmlNode nodeExchange = node.child("exchange_rate");
				int base = nodeBase.valueInt();
				// Divides by number_of_units while keeping the scale of the exchange rate:
				// 2750.1234 for 100 units gives 27.5012. A zero unit count throws
				// ArithmeticException.
				BigDecimal rate = nodeExchange.valueBigDecimal().divide(new BigDecimal(base), RoundingMode.HALF_UP);
				rates.put(code, rate);
			}
		}
		return rates;
	}

	/**
	 * Downloads exchange rates for tenge at specified date.
	 * @return map of rates to some or all currencies.
	 *         Map is keyed by {@link Currency#code}; map values are rates
	 *         for one "unit".
	 */
	private Map<String, BigDecimal> getRatesToTenge(LocalDate date) throws IOException, HtmlParseException {
		// The start and end of the query range are both the requested date, so only a single date
		// is asked for.
		String url = "http://www.nationalbank.kz/library/current_rates/print.cfm?docid=748&sDate=" + format(date, "dd/MM/yyyy") +
				"&edate=" + format(date, "dd/MM/yyyy") + "&idval=5&idval=6&idval=16&flag=1&ok3=yes";
		String html = new WebClient(url).getAndDisconnect();
		return getKztRate(html, date);
	}

	private Map<String, BigDecimal> getKztRate(String html, LocalDate date) throws HtmlParseException {
		Map<String, BigDecimal> rates = Maps.newHashMap();
		String expectedDate = format(date, "dd.MM.yy");
		// Navigation starts at a fixed heading text and walks to the next table; everything below
		// relies on fixed row positions inside it.
		int pos = html.indexOf("Официальные (рыночные) курсы валют");
		HtmlNavigation nav = new HtmlNavigation(html, pos).next().next("table")
				.child(0, "tr").child(0, "td").child(0, "table");
		// These label checks confirm that the expected currencies sit in rows 0 and 3 before rows
		// 2, 5 and 8 are read as their nested tables; row 8 is taken as RUB without a label check.
		nav.child(0, "tr").testChildContains(0, "td", "ДОЛЛАР США");
		nav.child(3, "tr").testChildContains(0, "td", "ЕВРО");
		HtmlNavigation usd = nav.child(2, "tr").child(0, "td").child(0, "table");
		HtmlNavigation eur = nav.child(5, "tr").child(0, "td").child(0, "table");
		HtmlNavigation rur = nav.child(8, "tr").child(0, "td").child(0, "table");
		// Each nested table must show the requested date in dd.MM.yy form in its first row before
		// the value in its second row is used.
		usd.child(0, "tr").testChildContent(1, "td", expectedDate);
		eur.child(0, "tr").testChildContent(1, "td", expectedDate);
		rur.child(0, "tr").testChildContent(1, "td", expectedDate);
		BigDecimal usdRate = usd.child(1, "tr").child(1, "td").getBigDecimal();
		BigDecimal eurRate = eur.child(1, "tr").child(1, "td").getBigDecimal();
		BigDecimal rurRate = rur.child(1, "tr").child(1, "td").getBigDecimal();
		rates.put("USD", usdRate);
		rates.put("EUR", eurRate);
		rates.put("RUB", rurRate);
		return rates;
	}

	/**
	 * Downloads exchange rates for Belarus roubles at specified date.
	 * @return map of rates to some or all currencies.
	 *         Map is keyed by {@link Currency#code}; map values are rates
	 *         for one "unit".
	 */
	private Map<String, BigDecimal> getRatesToBelRouble(LocalDate date, Set<String> currencies) throws IOException {
		Map<String, BigDecimal> result = Maps.newHashMap();
		String strDate = format(date, "MM/dd/yyyy");
		// The month-first date is HTML-escaped before it goes into the query.
		String pattern = "https://services.nbrb.by/XmlExRates.aspx?ondate=" + HtmlEscapers.htmlEscaper().escape(strDate);
		URL url = new URL(pattern);
		String xml = CharStreams.toString(new InputStreamReader(url.openStream(), Charsets.UTF_8));
		// Removes the byte-order mark in the same way as the rouble parser.
		xml = xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
		Document dom = XML.parse(new StringReader(xml));
		Element root = dom.getRootElement();
		for (Element e : root.getChildren()) {
			String charCode = e.getChild("CharCode", e.getNamespace()).getTextTrim();
			// Scale is parsed for every entry, requested or not, so one malformed Scale fails the
			// whole download with a NumberFormatException, which RateDownloadException does not
			// wrap.
			int scale = Integer.parseInt(e.getChild("Scale", e.getNamespace()).getTextTrim());
			if (currencies.contains(charCode)) {
				BigDecimal rate = Curr.parseCurrencyString(e.getChild("Rate", e.getNamespace()).getTextTrim());
				if (!"RUB".equals(charCode)) {
					//Scale is not applied to RUB rates
					rate = CurrencyRateProvider.applyUnitToRate(rate, scale);
				}
				result.put(charCode, rate);
			}
		}
		return result;
	}

	/**
	 * Reads the whole response as UTF-8 and closes the reader after parsing; a null parse result
	 * becomes an empty Optional, which callers turn into an empty map.
	 */
	private Optional<Document> downloadAndParseXml(String url) throws IOException {
		URL u = new URL(url);
		try (InputStreamReader isr = new InputStreamReader(u.openStream(), Charsets.UTF_8)) {
			String xml = CharStreams.toString(isr);
			return Optional.ofNullable(XML.parse(new StringReader(xml)));
		}
	}

	/**
	 * Download exchange rates for moldova lei at specified date.
	 * @return map of rates to some or all currencies.
	 *         Map is keyed by {@link Currency#code}; map values are rates
	 *         for one "unit".
	 */
	private Map<String, BigDecimal> getRatesToLei(LocalDate date, Set<String> currencies) throws IOException {
		// Entries are read like those of the rouble feed: CharCode, Nominal and Value children,
		// with Nominal passed to applyUnitToRate.
		Optional<Document> response = downloadAndParseXml("https://bnm.md/ru/official_exchange_rates?get_xml=1&date=" + format(date, "dd.MM.yyyy"));
		if (response.isPresent()) {
			Map<String, BigDecimal> result = Maps.newHashMap();
			Document dom = response.get();
			Element root = dom.getRootElement();
			for (Element e : root.getChildren()) {
				Namespace ns = e.getNamespace();
				String charCode = e.getChild("CharCode", ns).getTextTrim();
				String nominal = e.getChild("Nominal", ns).getTextTrim();
				if (currencies.contains(charCode)) {
					BigDecimal rate = Curr.parseCurrencyString(e.getChild("Value", ns).getTextTrim());
					rate = CurrencyRateProvider.applyUnitToRate(rate, Integer.parseInt(nominal));
					result.put(charCode, rate);
				}
			}
			return result;
		} else return Collections.emptyMap();
	}

	/**
	 * Download exchange rates for azerbaijan manat at specified date.
	 * @return map of rates to some or all currencies.
	 *         Map is keyed by {@link Currency#code}; map values are rates
	 *         for one "unit".
	 */
	private Map<String, BigDecimal> getRatesToManat(LocalDate date, Set<String> currencies) throws IOException {
		String expectedDate = format(date, "dd.MM.yyyy");
		// The date is both part of the file path and checked against the root's Date attribute.
		Optional<Document> response = downloadAndParseXml("https://www.cbar.az/currencies/" + expectedDate + ".xml");
		if (response.isPresent()) {
			Element root = response.get().getRootElement();
			// A feed whose Date differs from the requested one is logged and yields an empty map.
			if (XML.attr("Date", root).equals(expectedDate)) {
				Map<String, BigDecimal> result = Maps.newHashMap();
				for (Element e : XML.children("ValType", root)) {
					// Only the group whose Type attribute equals this fixed text is read; other
					// groups are skipped.
					if ("Xarici valyutalar".equals(XML.attr("Type", e))) {
						for (Element v : XML.children("Valute", e)) {
							String code = XML.attr("Code", v);
							if (currencies.contains(code)) {
								int nominal = 1;
								Element en = XML.child("Nominal", v);
								if (en != null) {
									String strNominal = en.getTextTrim();
									// A missing or non-numeric Nominal falls back to 1, and that
									// value is then given to applyUnitToRate.
									nominal = Try.of(() -> Integer.parseInt(strNominal)).getOrElse(1);
								}
								BigDecimal s = Curr.parseCurrencyString(XML.child("Value", v).getTextTrim());
								s = CurrencyRateProvider.applyUnitToRate(s, nominal);
								result.put(code, s);
							}
						}
						// Stops after the first matching group, so a second group with the same
						// Type is ignored.
						break;
					}
				}
				return result;
			} else {
				Log.write("Wrong date in root element: '" + XML.attr("Date", root) + "'", getClass());
			}
		}
		// Reached when the parse result is absent or the date check failed.
		return Collections.emptyMap();
	}
}
