/*
 * Lists the non-cancelled package services of one chosen supplier (the lanbevio lookup over
 * contractors) that belong to non-cancelled orders within a date range, optionally for one
 * manager. Each row shows price, net cost and commission, with totals below the table. update runs
 * the service query and gets per-service amounts from TravelerOrderCalculations, computed over the
 * order ids that getOrders returns. It then adds one table row per service. formCreated can preset
 * the filters from a FormContext and run the report at once, and printing fills an Excel template
 * through columnNameMapper and beforePrint.
 */
package agent.reports;

import beans.LookupField;
import beans.combobox.DBComboBox;

import bl.Configuration;

import com.google.common.collect.ImmutableMap;

import common.base.util.Locales;
import common.db.SqlSelect;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.AppCore;

import financial.calc.ServiceCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormManager;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import order.TravelerOrderState;
import order.service.OrderServiceType;
import order.service.ServiceState;
import order.tourist.TouristUtils;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ReportBuilder;

import tourism.UserParams;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;
import tourism.reports.ReportForm;
import tourism.reports.ReportFormUtils;

import util.Curr;
import util.Log;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.swing.IntervalPanel;

public class LanbevioReportForm extends ReportForm {

	private static final String TEMPLATE = "agent/report/ОтчетПоТуроператору.xls";
	/**
	 * Keys for the interval saved per user; the supplier, the manager and the date criterion are
	 * not saved.
	 */
	private static final String LANBEVIO_REPORT_FROM = "lanbevio-report-from";
	private static final String LANBEVIO_REPORT_UNTIL = "lanbevio-report-until";

	IntervalPanel interval = new IntervalPanel();
	DBComboBox manager = new DBComboBox();
	LookupField lanbevio = new LookupField();
	JLabel totalVolume = Swing.bold(new JLabel("0"));
	JLabel totalNetCost  = Swing.bold(new JLabel("0"));
	JLabel totalCommission = Swing.bold(new JLabel("0"));
	DateCriterionButton dateCriterionButton = new DateCriterionButton();

	/**
	 * Keys are the column names used by the print template, and values are the table's column
	 * keys; getPrintDatasource applies this map so the template can address table columns.
	 */
	private static Map<String, String> columnNameMapper = ImmutableMap.<String,String> builder()
		.put("Заявка", "order")
		.put("НачалоТура", "from")
		.put("КонецТура", "until")
		.put("Ночи", "nights")
		.put("Туристы", "tourists")
		.put("Страна", "country")
		.put("Менеджер", "manager")
		.put("Стоимость", "price")
		.put("Себестоимость", "net_cost")
		.put("Комиссия", "commission")
		.build();

	@Override
	protected JPanel buildTopPanel() {
		ComponentBar bar = new ComponentBar();
		bar.addFixed(dateCriterionButton);
		bar.addRelatedGap();
		bar.addFixed(interval.getFullPanel());
		bar.addGap();
		bar.addFixed(createLabel("label.lanbevio"));
		bar.addRelatedGap();
		bar.addFixed(lanbevio);
		bar.addGap();
		// The manager filter is shown only in multi-user mode, and update and getOrders apply it
		// only then.
		if (AppCore.multiUser()) {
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


	@Override
	protected Component getBottomPanel() {
		return new ComponentBar(
			createButton("print"),
			FormBuilder.GLUE,
			Swing.bold(createLabel("label.total")),
			FormBuilder.GAP,
			createLabel("label.totalVolume"), totalVolume,
			FormBuilder.UNRELATED_GAP,
			createLabel("label.totalNetCost"), totalNetCost,
			FormBuilder.UNRELATED_GAP,
			createLabel("label.totalCommission"), totalCommission,
			FormBuilder.GAP,
			createCloseButton()
		);
	}

	@Override
	protected void initControls() {
		ReportFormUtils.initManagerCombobox(manager, conn());

		// The lookup lists contractors by their name column; its id is the supplier filter used by
		// every query here.
		lanbevio.init(conn(), "contractors", "[name]");
		lanbevio.setMyLocale(Locales.RU);
		initTable();
	}

	private void initTable() {
		MyTable table = rowTable();
		// Money columns are shown without decimals, and column captions come from the label
		// provider keyed on this class.
		table.setCurrencyPrecision(0);
		table.setColumnLabelProvider(LanbevioReportForm.class);
		table.createColumn("order", String.class);
		table.createColumn("manager", String.class);
		table.createColumn("from", Date.class);
		table.createColumn("until", Date.class);
		table.createColumn("nights", Integer.class);
		table.createColumn("country", String.class);
		table.createColumn("tourists", Integer.class);
		table.createColumn("price", BigDecimal.class);
		table.createColumn("net_cost", BigDecimal.class);
		table.createColumn("commission", BigDecimal.class);

		table.setDefaultFixedColumnWidths();
		table.setFixedWidth("order", 100);
		table.setFixedWidth("tourists", 60);
		table.setFixedWidth("nights", 50);

		table.setHorizontalAlignment("order", HorizontalAlignment.Center);
		table.setHorizontalAlignment("tourists", HorizontalAlignment.Center);
		table.setHorizontalAlignment("nights", HorizontalAlignment.Center);

		// Double-click goes through openTravelerOrder, which reads the hidden order_id value of
		// the selected row.
		table.setDoubleClickAction(action("openTravelerOrder"));
		table.updateStructure();
	}

	@Override
	public void update() {
		// Without a chosen supplier, a message is shown and the table keeps its previous rows,
		// because clearing happens only after this check.
		if (!checkParams()) return;
		showWaitCursor();
		try {
			MyTable table = rowTable();
			table.clear();
			SqlSelect q = new SqlSelect("traveler_order_services", conn());
			q.select("id").as("service");
			q.select("traveler_order").as("order");
			q.select("traveler_order.number").as("number");
			q.select("traveler_order.adults").as("adults");
			q.select("traveler_order.children").as("children");
			q.select("traveler_order.manager.name").as("manager");
			q.select("traveler_order.from_date").as("from");
			q.select("traveler_order.until_date").as("until");
			q.select("traveler_order.countries").as("country");
			q.select("supplier").as("supplierId");
			q.select("supplier.name").as("supplier");
			q.select("traveler_order.view_order_ntourists.ntourists").as("tourists");

			if (AppCore.multiUser() && !manager.isClear()) {
				q.condition("traveler_order.manager", manager.getID());
			}
			// Which order date is filtered depends on the chosen criterion; its field is qualified
			// with the traveler_order prefix.
			q.condition(dateCriterionButton.getCurrentCriterion().getField("traveler_order"), interval.getFromDate(), interval.getUntilDate());
			q.not("traveler_order.state", TravelerOrderState.Cancelled);
			q.condition("supplier", lanbevio.getID());
			q.condition("type", OrderServiceType.Package.id);
			q.not("state", ServiceState.CANCELLED);

			q.orderBy("traveler_order.from_date");

			// Amounts are calculated for the orders from getOrders, which filters on from_date
			// whatever the date criterion is, while the rows come from q, which uses the
			// criterion's field.
			TravelerOrderCalculations calculated = new TravelerOrderCalculations(
				Configuration.getMainCurrencyId(), getOrders(), conn())
				.calculatePackageServices();

			BigDecimal totalPrice = BigDecimal.ZERO;
			BigDecimal netCostSum = BigDecimal.ZERO;
			BigDecimal commissionSum = BigDecimal.ZERO;

			// A row is kept only when its supplier id equals the chosen one, as the query
			// condition already requires; the totals add the amounts of each kept service.
			while (q.next()) {
				if (lanbevio.getID() == q.getInt("supplierId")) {

					ServiceCalculatedAmounts calc = calculated.getCalcForService(q.getInt("service"));

					int orderId = q.getInt("order");
					String number = q.getString("number");
					// Orders without a number show their id instead.
					if (number.isEmpty()) number = String.valueOf(orderId);
					int tourists = TouristUtils.getNumTourists(q.getInt("adults"), q.getInt("children"), q.getInt("tourists"));

					Row row = table.addRow();
					row.setValue("order", number);
					row.setValue("tourists", tourists);
					row.setValue("from", q.getJavaDate("from"));
					row.setValue("until", q.getJavaDate("until"));
					row.setValue("nights", DateUtil.delta0(q.getJavaDate("until"), q.getJavaDate("from")));
					row.setValue("manager", q.getString("manager"));
					row.setValue("country", q.getString("country"));

					row.setValue("price", calc.price);
					row.setValue("net_cost", calc.netCost);
					row.setValue("commission", calc.commission);
					// Hidden order id used by openTravelerOrder to open the order document.
					row.setInvisibleValue("order_id", orderId);

					totalPrice = totalPrice.add(calc.price);
					netCostSum = netCostSum.add(calc.netCost);
					commissionSum = commissionSum.add(calc.commission);
				}
			}

			// Totals are formatted with zero decimal places.
			totalVolume.setText(Curr.format(totalPrice, 0));
			totalNetCost.setText(Curr.format(netCostSum, 0));
			totalCommission.setText(Curr.format(commissionSum, 0));

		} catch (SQLException e) {
			// A failed query shows the SQL error message and logs it; rows added before the
			// failure stay in the table, and the totals keep their previous text.
			showError("error.sql");
			Log.write(e);
		} finally {
			showDefaultCursor();
		}
	}

	/**
	 * Returns the order id of each matching package service, so an order with several such
	 * services appears more than once; the date filter here is always from_date.
	 */
	private Collection<Integer> getOrders() throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order_services", conn());
		q.select("traveler_order");

		if (AppCore.multiUser() && !manager.isClear()) {
			q.condition("traveler_order.manager", manager.getID());
		}
		q.condition("traveler_order.from_date", interval.getFromDate(), interval.getUntilDate());
		q.not("traveler_order.state", TravelerOrderState.Cancelled);
		q.condition("supplier", lanbevio.getID());
		q.condition("type", OrderServiceType.Package.id);
		q.not("state", ServiceState.CANCELLED);

		return q.getIntList("traveler_order");
	}

	@Action
	public void openTravelerOrder() {
		// Opens the order document for the selected row and does nothing when no row is selected.
		Row row = (Row) rowTable().getSelectedItem();
		if (row != null) {
			FormManager.self().openDocumentForm("traveler_order", row.getInvisibleInt("order_id"), this, conn());
		}
	}

	@Override
	public void formCreated() {
		// Each filter present in the context is applied and marks the report for an immediate
		// update; if no supplier ends up set, update shows the choose-supplier message instead of
		// running.
		boolean doUpdate = false;
		if (formContext.containsParam("lanbevio")) {
			doUpdate = true;
			lanbevio.setID(formContext.getIntParam("lanbevio"));
		}

		if (formContext.containsParam("from") || formContext.containsParam("until")) {
			doUpdate = true;
			interval.setDates(formContext.getDateParam("from"), formContext.getDateParam("until"));
		}

		if (formContext.containsParam("dateCriterion")) {
			doUpdate = true;
			dateCriterionButton.setCriterion((DateCriterion)formContext.getParam("dateCriterion"));
		}

		// The manager passed in is applied only when AppCore.lanbevio() is true.
		if (AppCore.lanbevio() && formContext.containsParam("manager")) {
			doUpdate = true;
			manager.setID(formContext.getIntParam("manager"));
		}

		if (doUpdate) {
			update();
		}
	}

	@Override
	public String getTemplate() {
		return TEMPLATE;
	}

	@Override
	protected void saveParameters() throws SQLException {
		UserParams.setParam(LANBEVIO_REPORT_FROM, interval.getFromDate(), conn());
		UserParams.setParam(LANBEVIO_REPORT_UNTIL, interval.getUntilDate(), conn());
	}

	@Override
	protected void loadParameters() throws SQLException {
		interval.setDates(
				UserParams.getDate(LANBEVIO_REPORT_FROM, conn()),
				UserParams.getDate(LANBEVIO_REPORT_UNTIL, conn())
		);
	}

	@Override
	protected void formOpened() {
		// Focus goes to the supplier field when it is empty, since update requires a supplier.
		if (lanbevio.isClear()) {
			lanbevio.requestFocus();
		}
	}

	private boolean checkParams() {
		if (lanbevio.isClear()) {
			showMessage("message.chooseLanbevio");
			return false;
		}
		return true;
	}

	@Override
	protected void beforePrint(BasicDatasource datasource, ReportBuilder builder) {
		// Header values for the template: the supplier's displayed text and the formatted period.
		datasource.setValue("Туроператор", lanbevio.getText());
		datasource.setValue("Период", DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate()));
		// Numbers are printed with zero decimal places, matching the on-screen totals.
		builder.setDecimalFormat(0, true);
	}

	@Override
	protected BasicDatasource getPrintDatasource() {
		// Wraps the table so its rows feed the template, with column names translated through
		// columnNameMapper.
		MyTableDatasource datasource = new MyTableDatasource(rowTable());
		datasource.setColumnNameMapper(columnNameMapper);
		return new BasicDatasource(datasource);
	}
}
