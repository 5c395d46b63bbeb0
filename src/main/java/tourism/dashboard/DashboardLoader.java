/*
 * Loads all dashboard figures on a SwingWorker background thread over one database connection and
 * publishes each block as a DashboardDataChunk, which the UI side receives in publishing order.
 * The quick today and earlier-day block, the current-month totals and the month-over-month delta
 * come from traveler_order rows whose money amounts are computed by a TravelerOrderCalculations
 * built from the same query conditions. The country, lanbevio, Adv and manager blocks cover the
 * window given by getReportFrom and getReportUntil. Each block publishes one chunk of its own
 * concrete type, so a consumer can dispatch on that type.
 */
package tourism.dashboard;

import agent.reports.LanbevioStatForm;
import agent.reports.LanbevioStatRow;

import bl.Configuration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.base.util.Values;
import common.db.Conn;
import common.db.SqlSelect;
import javax.swing.SwingWorker;

import customer.model.Adv;

import financial.calc.CurrencyExchanger;
import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import order.TravelerOrderState;
import order.report.AdvStatRow;
import order.report.dao.AdvStatDao;
import order.tourist.TouristUtils;

import schema.SchemaUtils;

import tourism.reports.CountryReportRow;
import tourism.reports.CountryStatForm;
import tourism.reports.DateCriterion;

import util.datetime.DateUtil;
import util.datetime.DateValue;

public class DashboardLoader extends SwingWorker<Void, DashboardDataChunk> {

	/**
	 * Runs off the event thread; the connection is closed in finally even when a load throws, and
	 * the exception then surfaces through the worker's get().
	 */
	@Override
	protected Void doInBackground() throws Exception {
		Conn conn = Conn.create();
		try {
			load(conn);
		} finally {
			Conn.close(conn);
		}
		return Values.VOID;
	}

	/**
	 * The blocks run one after another on the shared connection, and this sequence is the order in
	 * which the UI receives the chunks, quick figures first.
	 */
	private void load(Conn conn) throws SQLException {
		loadTodayAndYesterday(conn);
		loadThisMonth(conn);
		loadDelta(conn);
		loadCountryStat(conn);
		loadLanbevioStat(conn);
		loadAdvStat(conn);
		loadManagerStat(conn);
	}

	private void loadDelta(Conn conn) throws SQLException {
		int lastButOneOrders = 0;
		BigDecimal lastButOneCost = BigDecimal.ZERO;
		BigDecimal lastButOneDiscount = BigDecimal.ZERO;
		BigDecimal lastButOneProfit = BigDecimal.ZERO;

		int lastOrders = 0;
		BigDecimal lastCost = BigDecimal.ZERO;
		BigDecimal lastDiscount = BigDecimal.ZERO;
		BigDecimal lastProfit = BigDecimal.ZERO;

		// Calendar keeps the current time of day and clamps to the month's length: on 15 March
		// fromLast is 15 February and fromSecondToLst 15 January, while on 31 March they become 28
		// February and 28 January in a non-leap year.
		Calendar currentDate = Calendar.getInstance();
		currentDate.add(Calendar.MONTH, -1);
		Date fromLast = currentDate.getTime();
		currentDate.add(Calendar.MONTH, -1);
		Date fromSecondToLst = currentDate.getTime();

		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("id");
		select.select("from_date");
		select.condition("state", TravelerOrderState.activeStates());
		// The window runs from two months back through today and filters on from_date, not on the
		// date column the other quick blocks use.
		select.condition("from_date", fromSecondToLst, DateUtils.javaToday());

		// Built from select's own conditions so the calculation covers the same orders the loop
		// reads, with amounts requested in the national currency.
		TravelerOrderCalculations calculator = new TravelerOrderCalculations(
			Configuration.getNationalCurrencyId(),
			select.getConditions(),
			conn
		).calculate();
		
		while (select.next()) {
			OrderCalculatedAmounts calc = calculator.getCalc(select.getInt("id"));
			// An order goes to the month before last when its from_date is before fromLast,
			// otherwise to the last month; with today 15 March, 10 February lands in the earlier
			// bucket and 20 February in the later one.
			if (DateUtil.compare(select.getJavaDate("from_date"), fromLast) < 0) {
				lastButOneOrders++;
				lastButOneCost = lastButOneCost.add(calc.price);
				lastButOneDiscount = lastButOneDiscount.add(calc.discount);
				lastButOneProfit = lastButOneProfit.add(calc.profit);
			} else {
				lastOrders++;
				lastCost = lastCost.add(calc.price);
				lastDiscount = lastDiscount.add(calc.discount);
				lastProfit = lastProfit.add(calc.profit);
			}
		}
		publish(new DeltaInfo(lastOrders, lastCost, lastDiscount, lastProfit,
			lastButOneOrders, lastButOneCost, lastButOneDiscount, lastButOneProfit));
	}

	private void loadThisMonth(Conn conn) throws SQLException {
		int orders = 0;
		int tourists = 0;
		BigDecimal profit = BigDecimal.ZERO;
		BigDecimal cost = BigDecimal.ZERO;
		BigDecimal discount = BigDecimal.ZERO;
		
		// From the first of the current month through today, e.g. on 15 March the orders dated 1
		// to 15 March.
		SqlSelect select = getTravelerOrderSelect(
			DateUtils.date(1, DateValue.getCurrentMonth(), DateValue.getCurrentYear()),
			conn
		);
		
		TravelerOrderCalculations calculator = new TravelerOrderCalculations(
			Configuration.getNationalCurrencyId(),
			select.getConditions(),
			conn
		).calculate();
		
		while (select.next()) {
			int numTourists = TouristUtils.getNumTourists(
				select.getInt("adults"),
				select.getInt("children"),
				select.getInt("tourists")
			);
			OrderCalculatedAmounts orderAmounts = calculator.getCalc(select.getInt("id"));
			orders++;
			tourists += numTourists;
			profit = profit.add(orderAmounts.profit);
			// The calculated price is what is summed as cost.
			cost = cost.add(orderAmounts.price);
			discount = discount.add(orderAmounts.discount);
		}
		publish(new ThisMonthInfo(orders, tourists, profit, cost, discount));
	}
	
	private void loadTodayAndYesterday(Conn conn) throws SQLException {
		int todayOrders = 0;
		int todayTourists = 0;
		BigDecimal todayProfit = BigDecimal.ZERO;
		BigDecimal todayExpenditure = BigDecimal.ZERO;
		BigDecimal todayIncome = BigDecimal.ZERO;
	
		int yesterdayOrders = 0;
		int yesterdayTourists = 0;
		BigDecimal yesterdayProfit = BigDecimal.ZERO;
		BigDecimal yesterdayExpenditure = BigDecimal.ZERO;
		BigDecimal yesterdayIncome = BigDecimal.ZERO;
		
		// Offset in days of the earlier day being reported, -1 meaning yesterday; the loop below
		// can move it back to -2 or -3 only on Mondays, and it is published so the UI knows which
		// day the figures belong to.
		int prevDay = -1;
		
		// On Mondays the window starts three days back, at Friday, so the weekend can be looked
		// through; on other days it starts yesterday.
		SqlSelect select = getTravelerOrderSelect(
			common.date.Date.today().isMonday()
				? DateUtils.shift(DateUtils.javaToday(), -3)
				: DateUtils.javaYesterday(),
			conn
		);
		
		TravelerOrderCalculations calculator = new TravelerOrderCalculations(
			Configuration.getNationalCurrencyId(),
			select.getConditions(),
			conn
		).calculate();
		
		// Rows come newest date first (see getTravelerOrderSelect), which the day-switching logic
		// below depends on.
		while (select.next()) {
			common.date.Date orderDate = select.getDate("date");
			int numTourists = TouristUtils.getNumTourists(
				select.getInt("adults"),
				select.getInt("children"),
				select.getInt("tourists")
			);
			OrderCalculatedAmounts orderAmounts = calculator.getCalc(select.getInt("id"));
			
			if (common.date.Date.today().equals(orderDate)) {
				todayOrders++;
				todayTourists += numTourists;
				todayProfit = todayProfit.add(orderAmounts.profit);
			} else {
				// diff is used as a signed day offset, e.g. -1 for yesterday and -2 for Saturday
				// seen on a Monday.
				int diff = orderDate.subtract(common.date.Date.today());
				// Trace on a Monday with no Sunday orders: the first Saturday row gives -2 < -1
				// while yesterdayOrders is 0, so prevDay becomes -2 and Saturday is collected; a
				// later Friday row gives -3 < -2 with orders already counted, so the loop stops.
				if (diff < prevDay) {
					if (yesterdayOrders> 0) {
						break; // если для понедельника начинаем обнаруживать 
								//заказы с датой, меньшей, чем пт или вс.
					}
					prevDay = diff; // ищем для вс, пт, иначе просто вчера
					yesterdayExpenditure = BigDecimal.ZERO;
					yesterdayIncome = BigDecimal.ZERO;
					yesterdayProfit	= BigDecimal.ZERO;
				}
				
				yesterdayOrders++;
				yesterdayTourists += numTourists;
				yesterdayProfit = yesterdayProfit.add(orderAmounts.profit);
			}
		}
		
		// The accounts window starts on the chosen earlier day, so on a Monday it can reach back
		// to Friday.
		Date fromDate = DateUtils.shift(DateUtils.javaToday(), prevDay);
		SqlSelect selectAccounts = getRegAccountsSelect(conn, fromDate);
		
		// Exchange rates are loaded for the same date range as the accounts query.
		CurrencyExchanger exchanger = CurrencyExchanger.create(fromDate, DateUtils.javaToday(), conn);
		
		String nationalCurrencyCode = Configuration.getNationalCurrencyCode();
		while (selectAccounts.next()) {
			common.date.Date date = selectAccounts.getDate("date");
			BigDecimal amount = selectAccounts.getCurrency("amount");
			String currency = selectAccounts.getString("curr.name");
			// Foreign-currency amounts are converted at the rate of their own entry date.
			if (!nationalCurrencyCode.equals(currency)) {
				amount = exchanger.exchange(amount, currency, nationalCurrencyCode, date.getDate());
			}
			if (common.date.Date.today().equals(date)) {
				// Positive amounts count as income; zero and negative amounts go to expenditure as
				// their absolute value.
				if (amount.compareTo(BigDecimal.ZERO) > 0) {
					todayIncome = todayIncome.add(amount);
				} else {
					todayExpenditure = todayExpenditure.add(amount.negate());
				}
			} else {
				int diff = date.subtract(common.date.Date.today());
				// Only the chosen earlier day is counted: with prevDay -2 on a Monday, Sunday
				// entries (offset -1) fall inside the query window but are skipped.
				if (diff == prevDay) {
					if (amount.compareTo(BigDecimal.ZERO) > 0) {
						yesterdayIncome = yesterdayIncome.add(amount);
					} else {
						yesterdayExpenditure = yesterdayExpenditure.add(amount.negate());
					}
				}
			}
		}
		
		publish(new QuickInfo(todayOrders, todayTourists, todayProfit, todayExpenditure, todayIncome, prevDay,
			yesterdayOrders, yesterdayTourists, yesterdayProfit, yesterdayExpenditure, yesterdayIncome));
	}
	
	/**
	 * Shared by the today and this-month blocks: active orders dated from fromDate through today,
	 * newest date first and, within one date, latest input first. The ntourists value from the
	 * joined view is aliased to tourists, the name the callers read.
	 */
	private SqlSelect getTravelerOrderSelect(Date fromDate, Conn conn) {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("id");
		select.select("date");
		select.select("view_order_ntourists.ntourists").as("tourists");
		select.select("adults");
		select.select("children");
		select.condition("date", fromDate, DateUtils.javaToday());
		select.condition("state", TravelerOrderState.activeStates());
		select.orderByDesc("date");
		select.orderByDesc("input_datetime");
 		return select;
	}
	
	/**
	 * Money movements from fromDate through today, limited to four document kinds whose stored
	 * offsets SchemaUtils looks up; curr.name supplies the code compared with the national
	 * currency.
	 */
	private SqlSelect getRegAccountsSelect(Conn conn, Date fromDate) {
		SqlSelect select = new SqlSelect("reg_accounts", conn);
		select.select("date");
		select.select("amount");
		select.select("curr.name");
		select.condition("date", fromDate, DateUtils.javaToday());
		select.condition(
			"document_type",
			SchemaUtils.getOffsets("reg_accounts", "document",
				"pko",
				"rko",
				"settlement_account_on",
				"settlement_account_off"
			)
		);
		return select;
	}
	
	/**
	 * The 0 and the default date criterion are passed straight to CountryStatForm, and each row's
	 * price is carried into ReportRow as cost.
	 */
	private void loadCountryStat(Conn conn) throws SQLException {
		List<CountryReportRow> rows = Lists.newArrayList(
			CountryStatForm.load(getReportFrom(), getReportUntil(), 0, DateCriterion.getDefault(), conn)
		);
		
		List<ReportRow> dashboardRows = Lists.newArrayList();
		for (CountryReportRow row : rows) {
			dashboardRows.add(new ReportRow(row.country, row.getOrderCount(), row.getTouristCount(), row.getPrice(), row.getProfit()));
		}
		publish(new CountryReportRows(dashboardRows));
	}
	
	private void loadLanbevioStat(Conn conn) throws SQLException {
		List<LanbevioStatRow> rows = Lists.newArrayList(
			LanbevioStatForm.load(getReportFrom(), getReportUntil(), 0, DateCriterion.getDefault(), conn)
		);
		
		List<ReportRow> dashboardRows = Lists.newArrayList();
		for (LanbevioStatRow row : rows) {
			// This report supplies no profit, so every row gets zero.
			dashboardRows.add(new ReportRow(row.lanbevio, row.getOrderCount(), row.getTouristCount(), row.getPrice(), BigDecimal.ZERO));
		}
		publish(new LanbevioReportRows(dashboardRows));
	}
	
	private void loadAdvStat(Conn conn) throws SQLException {
		List<AdvStatRow> rows = AdvStatDao.load(getReportFrom(), getReportUntil(), DateCriterion.getDefault(), conn);
		
		List<ReportRow> dashboardRows = Lists.newArrayList();
		for (AdvStatRow row : rows) {
			// adv is cast to Adv to read its name; volume and profit are converted with
			// toBigDecimal to fit ReportRow.
			dashboardRows.add(new ReportRow(((Adv) row.adv).name, row.orders, row.tourists, row.volume.toBigDecimal(),
				row.profit.toBigDecimal()));
		}
		publish(new AdvReportRows(dashboardRows));
	}
	
	/**
	 * The report window ends yesterday, so today's partial figures stay out of the longer reports.
	 */
	public static Date getReportUntil() {
		return DateUtils.javaYesterday();
	}
	
	/**
	 * Starts 31 days before today; on 15 March the window runs from 12 February to 14 March.
	 */
	public static Date getReportFrom() {
		return DateUtils.shift(DateUtils.javaToday(), -31);
	}
	
	/**
	 * Per-manager totals over the report window filtered on from_date; unlike the other order
	 * queries it keeps every state but Cancelled and builds the calculator without an explicit
	 * currency.
	 */
	private void loadManagerStat(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.distinct();
		select.select("id").as("order");
		select.select("manager.name");
		select.select("manager");
		select.select("view_order_ntourists.ntourists").as("tourists");
		select.select("adults");
		select.select("children");
		select.condition("from_date", getReportFrom(), getReportUntil());
		select.not("state", TravelerOrderState.Cancelled);
		
		TravelerOrderCalculations calculator = new TravelerOrderCalculations(select.getConditions(), conn)
			.calculate();
		
		Map<Integer, ReportRow> rows = Maps.newHashMap();
		while (select.next()) {
			int managerId = select.getInt("manager");
			String managerName = select.getString("manager.name");
			
			int numTourists = TouristUtils.getNumTourists(
				select.getInt("adults"),
				select.getInt("children"),
				select.getInt("tourists")
			);
			OrderCalculatedAmounts amounts = calculator.getCalc(select.getInt("order"));
			// Orders the calculator returned nothing for are left out of every total, including
			// the order and tourist counts.
			if (amounts == null) {
				continue;
			}
			// ReportRow is immutable, so each further order replaces the manager's row with a new
			// one holding the running sums; the name comes from the latest row.
			if (rows.containsKey(managerId)) {
				ReportRow row = rows.get(managerId);
				rows.put(managerId, new ReportRow(managerName, row.orders + 1, row.tourists + numTourists,
					row.cost.add(amounts.price), row.profit.add(amounts.profit)));
			} else {
				rows.put(managerId, new ReportRow(managerName, 1, numTourists, amounts.price, amounts.profit));
			}
		}
		// HashMap values come in no defined order, so any sorting is up to the receiver.
		publish(new ManagerReportRows(Lists.newArrayList(rows.values())));
	}
	
}
