/*
 * Report form listing advertising statistics over a date interval, filtered by a date criterion
 * and optionally broken down by country. update rebuilds the columns, loads the rows through
 * AdvStatDao on the calling thread and fills the table. print exports the table through an Excel
 * template. When the caller is DashboardForm, the dates come from the form context, saved
 * parameters are neither read nor written, and the report loads as soon as the form opens.
 */
package order.report;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import com.google.common.collect.ImmutableMap;

import common.base.Money;
import common.swing.component.MyCheckbox;
import common.swing.component.table.MyTable;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import order.Dict;
import order.report.dao.AdvStatDao;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ExcelReportBuilder;

import tourism.UserParams;
import tourism.dashboard.DashboardForm;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;
import tourism.reports.ReportForm;

import util.Log;
import util.datetime.DateFormat;
import util.swing.IntervalPanel;

public class AdvertisingStatForm extends ReportForm {

	IntervalPanel interval = new IntervalPanel();
	/**
	 * Toggling rebuilds the column set at once; rows are reloaded only by update.
	 */
	MyCheckbox countryDetail = MyCheckbox.create(Dict.$("detailByCountry"))
			.onChange(this::initTable);

	DateCriterionButton dateCriterionButton = new DateCriterionButton();
	MyTable<AdvStatRow> table = MyTable.create();

	/**
	 * Set in init and checked by loadParameters, saveParameters and formOpened.
	 */
	private boolean openedFromDashboard;


	@Override protected JPanel build() {
		initControls();
		FormBuilder b = new FormBuilder("fill:100dlu:grow");
		b.panel(buildTopPanel());
		b.panel(table);
		b.panel(getBottomPanel());
		return b.getPanel();
	}

	@Override protected void init() {
		// The dashboard passes the dates under the same keys that user parameters use.
		openedFromDashboard = formContext.getCaller() instanceof DashboardForm;
		if (openedFromDashboard)
			interval.setDates(
					formContext.getDateParam(ADVERTISING_STAT_FROM),
					formContext.getDateParam(ADVERTISING_STAT_UNTIL)
			);
	}

	@Override protected JPanel buildTopPanel() {
		return new ComponentBar(
				dateCriterionButton,
				interval.getFullPanel(),
				FormBuilder.UNRELATED_GAP,
				countryDetail,
				FormBuilder.UNRELATED_GAP,
				createUpdateButton(),
				FormBuilder.UNRELATED_GAP,
				messenger.getLabel(),
				FormBuilder.GLUE);
	}

	/**
	 * Left empty, although build still calls it first.
	 */
	@Override protected void initControls() {}

	private void initTable() {
		table.setCurrencyPrecision(0);
		// Clearing first lets each call add or remove the country column to match the checkbox.
		table.clearStructure();

		table.column("advertising", Dict.$("advertising"));
		// The adapter's "country" case is reached only when this column is present.
		if (detailByCountry()) {
			table.column("country", Dict.$("country"));
		}
		table.column("orders", Dict.$("orders"),  Integer.class).width(60).center();
		table.column("tourists", Dict.$("tourists"),  Integer.class).width(100);
		table.column("volume",   Dict.$("salesVolume"),  Money.class).width(120);
		table.column("profit",   Dict.$("profit"),  Money.class).width(120);
		table.setColumnValueAdapter((row, cn) -> {
			switch (cn) {
				case "advertising": return row.adv.paddedName();
				case "country":   return row.country.name;
				case "orders":    return row.orders;
				case "tourists":  return row.tourists;
				case "volume":    return row.volume;
				case "profit":    return row.profit;
			}
			return null;
		});
		table.setCellRendererHandler((c, row, r, col, fieldName) -> {
			// && binds tighter than ||. The first cell of a row whose adv id is 0 is grayed, and
			// every cell of a sub-level source is grayed.
			if (col == 0 && row.adv.id == 0 || row.adv.level() > 0)
				c.setForeground(Colors.GRAY_DARKER);
		});
		table.updateStructure();
	}

	private boolean detailByCountry() {
		return countryDetail.isSelected();
	}

	@Override protected void saveParameters() throws SQLException {
		// Dashboard-supplied dates are not written back, so the user's own saved period is kept.
		if (openedFromDashboard) return;
		UserParams.setParam(ADVERTISING_STAT_FROM, interval.getFromDate(), conn());
		UserParams.setParam(ADVERTISING_STAT_UNTIL, interval.getUntilDate(), conn());
	}

	@Override protected void loadParameters() throws SQLException {
		// Keeps the dates that init took from the dashboard.
		if (openedFromDashboard) return;
		interval.setDates(
				UserParams.getDate(ADVERTISING_STAT_FROM, conn()),
				UserParams.getDate(ADVERTISING_STAT_UNTIL, conn())
		);
	}

	@Override protected void formOpened() {
		// Only the dashboard path loads data on opening; otherwise the user starts the update.
		if (openedFromDashboard)
			update();
	}

	@Override public void update() {
		if (!checkFilters()) return;
		// Rows are cleared and the columns rebuilt so that they match the checkbox before new data
		// arrives.
		table.clear();
		initTable();

		Date fromDate  = interval.getFromDate();
		Date untilDate = interval.getUntilDate();
		DateCriterion dateCriterion = dateCriterionButton.getCurrentCriterion();

		showWaitCursor();
		try {
			// Runs synchronously under a wait cursor. On an SQL error the user sees a message, the
			// exception is logged and the table stays empty.
			List<AdvStatRow> rows = AdvStatDao.load(fromDate, untilDate, dateCriterion, detailByCountry(), conn());
			table.addAll(rows);
		} catch (SQLException e) {
			showError("error.sql");
			Log.write(e);
			return;
		} finally {
			showDefaultCursor();
		}
	}

	private boolean checkFilters() {
		return true;
	}

	/**
	 * Excel template used by print; columnNameMapper maps the template's column names to table
	 * column keys.
	 */
	private final static String TEMPLATE = "agent/stat/СтатистикаПоРекламе.xls";

	private static Map<String, String> columnNameMapper = ImmutableMap.<String, String>builder()
			.put("Реклама", "advertising")
			.put("Страна", "country")
			.put("Заявки", "orders")
			.put("Объем", "volume")
			.put("Выручка", "profit")
			.put("Туристы", "tourists")
			.build();

	@Override
	@Action
	public void print() {
		// Tries loading once when empty, then gives up silently if there are still no rows.
		if (table.isEmpty()) update();
		if (table.isEmpty()) return;
		showWaitCursor();
		try {
			ExcelReportBuilder r = new ExcelReportBuilder(TEMPLATE, createDatasource(table), conn());
			r.setDecimalFormat(0, true);
			// The report is written to the output directory configured for report documents.
			r.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Reports, conn()));
		} catch (SQLException | IOException e) {
			// Unlike update, failures here are only logged and no message is shown.
			Log.write(e);
		} finally {
			showDefaultCursor();
		}
	}

	private BasicDatasource createDatasource(MyTable<AdvStatRow> table) {
		MyTableDatasource mainDs = MyTableDatasource.of(table).setColumnNameMapper(columnNameMapper);
		BasicDatasource ds = new BasicDatasource();
		// The subreport key is chosen by the country-detail mode, so the template region used
		// matches the columns present.
		String subKey = "Таблица";
		if (detailByCountry())
			subKey = "ДетализацияПоСтране";
		ds.setSub(subKey, mainDs);
		// The template's period value is formatted from the current interval dates.
		ds.setValue("Период", DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate()));
		return ds;
	}

	/**
	 * Keys shared by user parameters and the dashboard form context.
	 */
	public static final String ADVERTISING_STAT_FROM = "advertising-stat-from";
	public static final String ADVERTISING_STAT_UNTIL = "advertising-stat-until";
}
