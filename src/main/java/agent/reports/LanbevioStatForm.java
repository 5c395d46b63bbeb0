/*
 * Builds a per-supplier summary of non-cancelled order services over a date interval, optionally
 * narrowed to one manager, and shows it in a table that can be printed to a spreadsheet template.
 * update reads the filter controls and calls the static load, which runs one service query and
 * merges each service's calculated price, net cost and commission into one LanbevioStatRow per
 * supplier. When a dashboard opens the form, init takes the interval from the form context,
 * formOpened runs update at once, and the saved user parameters are neither loaded nor saved. A
 * double click on a row opens a detail form for that supplier with the same interval and date
 * criterion.
 */
package agent.reports;

import beans.combobox.DBComboBox;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.util.Swing;

import core.AppCore;

import financial.calc.ServiceCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormContext;
import forms.FormManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.swing.JPanel;

import order.TravelerOrderState;
import order.service.ServiceState;
import order.tourist.TouristUtils;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ReportBuilder;

import tourism.UserParams;
import tourism.dashboard.DashboardForm;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;
import tourism.reports.ReportForm;
import tourism.reports.ReportFormUtils;

import util.Log;
import util.datetime.DateFormat;
import util.swing.IntervalPanel;

@SuppressWarnings("serial")
public class LanbevioStatForm extends ReportForm {

	private static final String TEMPLATE = "agent/stat/СтатистикаПоТуроператорам.xls";
	/**
	 * User-parameter keys for the interval; the dashboard passes its interval to init in the form
	 * context under these same keys.
	 */
	public static final String TOUROPERATORS_REPORT_FROM = "lanbevio-stat-from";
	public static final String TOUROPERATORS_REPORT_UNTIL = "lanbevio-stat-until";
	
	IntervalPanel interval = new IntervalPanel();
	DBComboBox manager = new DBComboBox();
	/**
	 * Set in init; when true, the interval comes from the caller, and the saved user parameters
	 * are neither read nor written.
	 */
	private boolean openedFromDashboard;
	
	/**
	 * Maps spreadsheet template column names to table column ids for printing; getPrintDatasource
	 * hands it to the table datasource.
	 */
	private static Map<String, String> columnNameMapper = ImmutableMap.<String, String>builder()
			.put("Туроператор", "lanbevio")
			.put("Заявки", "orders")
			.put("Туристы", "tourists")
			.put("Стоимость", "price")
			.put("Себестоимость", "net_cost")
			.put("Комиссия", "commission")
			.build();
	DateCriterionButton dateCriterionButton = new DateCriterionButton();
	
	@Override protected JPanel buildTopPanel() {
		ComponentBar bar = new ComponentBar();
		bar.addFixed(dateCriterionButton);
		bar.addRelatedGap();
		bar.addFixed(interval.getFullPanel());
		bar.addGap();
		// The manager filter appears only in multi-user mode, matching load, which ignores the
		// manager id otherwise.
		if(AppCore.multiUser()) {
			bar.addFixed(createLabel("label.manager"));
			bar.addRelatedGap();
			bar.addFixed(Swing.setScaledWidth(manager, 120));
		}
		bar.addGap();
		bar.addFixed(createUpdateButton());
		bar.addUnrelatedGap();
		bar.addFixed(messenger.getLabel());
		return bar;
	}
	
	@Override protected void init() {
		// A dashboard caller makes this a preset run whose interval replaces the saved one.
		openedFromDashboard = formContext.getCaller() instanceof DashboardForm;
		if(openedFromDashboard) {
			interval.setDates(formContext.getDateParam(TOUROPERATORS_REPORT_FROM), formContext.getDateParam(TOUROPERATORS_REPORT_UNTIL));
		}
	}
	
	@Override protected void formOpened() {
		// Only dashboard openings refresh on their own; otherwise the table stays empty until the
		// update button is pressed.
		if(openedFromDashboard) {
			update();
		}
	}

	@Override protected void initControls() {
		ReportFormUtils.initManagerCombobox(manager, conn());
		initTable();
	}
	
	private void initTable() {
		MyTable table = rowTable();
		// Zero currency precision shows whole amounts, matching the zero-decimal format set in
		// beforePrint.
		table.setCurrencyPrecision(0);
		table.setColumnLabelProvider(LanbevioStatForm.class);
		table.createColumn("lanbevio", String.class);
		table.createColumn("orders", Integer.class);
		table.createColumn("tourists", Integer.class);
		table.createColumn("price", BigDecimal.class);
		table.createColumn("net_cost", BigDecimal.class);
		table.createColumn("commission", BigDecimal.class);
		table.setDefaultFixedColumnWidths();
		table.setFixedWidth("lanbevio", 300);
		table.setFixedWidth("tourists", 60);
		table.setFixedWidth("orders", 60);
		table.setHorizontalAlignment("tourists", HorizontalAlignment.Center);
		table.setHorizontalAlignment("orders", HorizontalAlignment.Center);
		table.setDoubleClickAction(action("openLanbevioReport"));
		table.updateStructure();
	}
	
	@Override public void update() {
		showWaitCursor();
		try {
			MyTable table = rowTable();
			table.clear();
			// A clear manager combo becomes 0, which load treats as no manager filter; load runs
			// fully before any row is added, so a failure leaves the table empty.
			Collection<LanbevioStatRow> list = load(interval.getFromDate(), interval.getUntilDate(), manager.isClear() ? 0 : manager.getID(), dateCriterionButton.getCurrentCriterion(), conn());
			for (LanbevioStatRow info : list) {
				Row row = table.addRow();
				// The supplier id is kept hidden so openLanbevioReport can pass it on a double
				// click.
				row.setInvisibleValue("lanbevioId", info.lanbevioId);
				row.setValue("lanbevio", info.lanbevio);
				row.setValue("orders", info.getOrderCount());
				row.setValue("tourists", info.getTouristCount());
				row.setValue("price", info.getPrice());
				row.setValue("net_cost", info.getNetCost());
				row.setValue("commission", info.getCommission());
			}
		} catch (SQLException e) {
			showError("error.sql");
			Log.write(e);
		} finally {
			showDefaultCursor();
		}
	}
	
	/**
	 * Returns one row per supplier in supplier name order. Example: services A (supplier 7, price
	 * 100), B (supplier 7, price 50) and C (supplier 3, price 20) give supplier 7 with price 150
	 * and count 2, and supplier 3 with price 20 and count 1.
	 */
	public static Collection<LanbevioStatRow> load(Date from, Date until, int manager, DateCriterion dateCriterion, Conn conn) throws SQLException {
		// The linked map keeps first-seen order, which is supplier name order because of the
		// orderBy below.
		Map<Integer, LanbevioStatRow> map = Maps.newLinkedHashMap();
		SqlSelect sqlSelect = new SqlSelect("traveler_order_services", conn);
		sqlSelect.select("id").as("service");
		sqlSelect.select("traveler_order").as("order");
		sqlSelect.select("supplier");
		sqlSelect.select("supplier.name");
        sqlSelect.select("traveler_order.view_order_ntourists.ntourists").as("tourists");
        sqlSelect.select("traveler_order.adults").as("adults");
        sqlSelect.select("traveler_order.children").as("children");
        // Conditions are written against order fields; they are prefixed with traveler_order for
        // the service query and passed unprefixed to the calculations, so both cover the same
        // orders.
        Conditions conds = new Conditions();
        // The manager filter applies only in multi-user mode with a positive id.
        if(AppCore.multiUser() && manager > 0)
			conds.add("manager", manager);
        conds.add(dateCriterion.getField(), from, until);
		conds.addNegative("state", TravelerOrderState.Cancelled.id);
		sqlSelect.addConditions(conds.extend("traveler_order"));
		// Cancelled services are left out even inside orders that are not cancelled.
		sqlSelect.not("state", ServiceState.CANCELLED);
		sqlSelect.orderBy("supplier.name");
		// Amounts come from these calculations, not from the query; each service id read below is
		// looked up in this result.
		TravelerOrderCalculations calculations = new TravelerOrderCalculations(conds, conn).calculatePackageServices();
		while(sqlSelect.next()) {
			ServiceCalculatedAmounts calc = calculations.getCalcForService(sqlSelect.getInt("service"));
			int supplier = sqlSelect.getInt("supplier");
			LanbevioStatRow info = map.get(supplier);
			if(info == null) {
				info = new LanbevioStatRow(supplier, sqlSelect.getString("supplier.name"));
				map.put(supplier, info);
			}
			// Each service row adds to its supplier's totals once, so the supplier's order count
			// is its number of service rows.
			info.addOrderInfo(TouristUtils.getNumTourists(sqlSelect.getInt("adults"), sqlSelect.getInt("children"), sqlSelect.getInt("tourists")), calc.price, calc.netCost, calc.commission);
		}
		return map.values();
	}
	
	@Action public void openLanbevioReport() {
		Row row = rowTable().getSelectedItem();
		if(row == null)
			return;
		FormContext context = new FormContext(this, conn());
		// The hidden supplier id stored in update tells the detail form which supplier was
		// clicked.
		context.setParam("lanbevio", row.getInvisibleInt("lanbevioId"));
		context.setParam("from", interval.getFromDate());
		context.setParam("until", interval.getUntilDate());
		context.setParam("dateCriterion", dateCriterionButton.getCurrentCriterion());
		FormManager.self().openForm("lanbevio_report", context);
	}
	
	@Override protected void saveParameters() throws SQLException {
		// Dashboard intervals are not written back, so the user's own saved interval survives.
		if(openedFromDashboard)
			return;
		UserParams.setParam(TOUROPERATORS_REPORT_FROM, interval.getFromDate(), conn());
		UserParams.setParam(TOUROPERATORS_REPORT_UNTIL, interval.getUntilDate(), conn());
	}
	
	@Override protected void loadParameters() throws SQLException {
		// Skipped for dashboard openings so the interval set in init is not overwritten.
		if(openedFromDashboard)
			return;
		interval.setDates(UserParams.getDate(TOUROPERATORS_REPORT_FROM, conn()), UserParams.getDate(TOUROPERATORS_REPORT_UNTIL, conn()));
	}

	@Override public String getTemplate() {
		return TEMPLATE;
	}

	@Override protected void beforePrint(BasicDatasource datasource, ReportBuilder builder) {
		// Template value for the report period, formatted from the current interval.
		datasource.setValue("Период", DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate()));
		builder.setDecimalFormat(0, true);
	}

	@Override protected BasicDatasource getPrintDatasource() {
		// Printing uses the table's current rows, so the output reflects the last update.
		MyTableDatasource<Row> datasource = new MyTableDatasource<>(rowTable());
		datasource.setColumnNameMapper(columnNameMapper);
		return new BasicDatasource(datasource);
	}
}
