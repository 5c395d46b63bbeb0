/*
 * Builds a per-order report for one customer, either an individual or a corporate customer, over a
 * date interval. initControls binds the lookup to the matching catalog and applies the context
 * parameters that ClientStatForm.openClientReport passes. run selects the non-cancelled orders and
 * computes their amounts with TravelerOrderCalculations, using the same query conditions. It then
 * fills the table and the three totals. formOpened calls run when a client is already set,
 * double-click opens the order, and print exports the table to an Excel template.
 */
package agent.reports;

import agent.TourfxApp;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import beans.LookupField;

import bl.Configuration;

import com.google.common.collect.ImmutableMap;

import common.base.util.Locales;
import common.db.SqlSelect;
import common.db.impl.IntFilter;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.AppCore;

import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormManager;

import java.awt.Component;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import order.TravelerOrderState;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ExcelReportBuilder;

import tourism.reports.AbstractReportForm;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;

import util.Curr;
import util.Log;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.swing.IntervalPanel;

public class ClientReportForm extends AbstractReportForm
{
	public ClientReportForm()
	{
	}

	/**
	 * Excel template that print fills with the table rows plus the period and client name values.
	 */
	private static final String TEMPLATE = "agent/report/ОтчетПоКлиенту.xls";

	/**
	 * Keys are the template's field names and values are this table's column keys;
	 * MyTableDatasource uses the map to find each template field's column.
	 */
	private Map <String, String> columnNameMapper()
	{
		return ImmutableMap.<String, String>builder()
				.put("НомерЗаявки", "traveler_order")
				.put("НачалоТура", "from")
				.put("КонецТура", "until")
				.put("Ночи", "nights")
				.put("Страны", "countries")
				.put("Менеджер", "manager")
				.put("Клиент", "client")
				.put("Стоимость", "cost")
				.put("Комиссия", "discount")
				.put("Выручка", "profit")
				.build()
		;
	}

	/**
	 * Bound in initControls to either the customers or the corporate_customers catalog; its ID is
	 * the only required input of run.
	 */
	LookupField client = new LookupField();
	IntervalPanel interval = new IntervalPanel();
	MyTable <Row> table = MyTable.create();

	/**
	 * Totals over all rows shown, rewritten at the end of each successful run with zero decimal
	 * places.
	 */
	JLabel totalVolume = Swing.bold(new JLabel("0"));
	JLabel totalDiscount = Swing.bold(new JLabel("0"));
	JLabel totalProfit = Swing.bold(new JLabel("0"));
	/**
	 * Selects which order date field the interval in run is applied to.
	 */
	DateCriterionButton dateCriterionButton = new DateCriterionButton();

	@Override
	protected JPanel buildTopPanel()
	{
		return new ComponentBar(
				dateCriterionButton,
				FormBuilder.RELATED_GAP,
				interval.getFullPanel(),
				FormBuilder.UNRELATED_GAP,
				createLabel("label.client"),
				client,
				FormBuilder.UNRELATED_GAP,
				createRunButton(),
				messenger.getLabel()
		);
	}

	@Override
	protected void initControls()
	{
		Swing.setWidth(client, 250);
		client.setMyLocale(Locales.RU);
		// Users limited to their own customers only see customers whose manager is the current
		// user in the lookup.
		if (TourfxApp.userRestrictions().ownCustomersOnly)
			client.setFilter(IntFilter.create("manager", AppCore.currentUserId()));

		// When the context carries both keys, "client" wins. run checks "corporate_customer" on
		// its own, so that case queries by the corporate column with a customers ID.
		if (formContext.containsParam("client"))
		{
			client.init(conn(), "customers", "[name]");
			client.setID((Integer) formContext.getParam("client"));
		}
		else if (formContext.containsParam("corporate_customer"))
		{
			client.init(conn(), "corporate_customers", "[name]");
			client.setID(formContext.getIntParam("corporate_customer"));
		}
		else
			client.init(conn(), "customers", "[name]");

		// The interval is taken from the context only when both ends are present.
		if (formContext.containsParam("from") && formContext.containsParam("until"))
			interval.setDates((Date) formContext.getParam("from"), (Date) formContext.getParam("until"));
		if (formContext.containsParam("dateCriterion"))
			dateCriterionButton.setCriterion((DateCriterion) formContext.getParam("dateCriterion"));

		// Currency columns show whole numbers, matching the zero-decimal totals and Excel output.
		table.setCurrencyPrecision(0);
		table.setColumnLabelProvider(ClientReportForm.class);
		table.createColumn("number", String.class);
		table.createColumn("traveler_order", String.class);
		table.createColumn("manager", String.class);
		table.createColumn("from", Date.class);
		table.createColumn("until", Date.class);
		table.createColumn("nights", Integer.class);
		table.createColumn("countries", String.class);
		table.createColumn("cost", BigDecimal.class);
		table.createColumn("discount", BigDecimal.class);
		table.createColumn("profit", BigDecimal.class);
		table.setDefaultFixedColumnWidths();
		table.setFixedWidth("number", 100);
		table.setFixedWidth("nights", 60);
		table.setFixedWidth("traveler_order", 100);
		table.setFixedWidth("cost", 100);
		table.setFixedWidth("discount", 80);
		table.setFixedWidth("profit", 80);
		table.setHorizontalAlignment("number", HorizontalAlignment.Center);
		table.setHorizontalAlignment("nights", HorizontalAlignment.Center);
		table.setHorizontalAlignment("traveler_order", HorizontalAlignment.Center);

		// Double-click opens the selected order through openTravelerOrder, which reads the hidden
		// order_id.
		table.setDoubleClickAction(action("openTravelerOrder"));
	}

	@Override
	protected Component getTable()
	{
		return table;
	}

	private boolean paramsFilled()
	{
		// Only the client is required; the interval and date criterion always have values.
		return !client.isClear();
	}

	@Override
	protected void formOpened()
	{
		if (client.isClear())
			client.requestFocus();
		else
			getComponent().requestFocus();

		// Opening with a preset client, for example from ClientStatForm, builds the report without
		// pressing the run button.
		if (paramsFilled())
			run();
	}

	@Override @Action
	public void run()
	{
		if (client.isClear())
		{
			showMessage("message.selectClient");
			return;
		}

		showWaitCursor();
		try
		{
			// Cleared first, so after an SQL error the table is left empty.
			table.clear();

			SqlSelect select = new SqlSelect("traveler_order", conn());
			select.distinct();
			select.select("id");
			select.select("number");
			select.select("manager.name");
			select.select("countries");
			select.select("from_date");
			select.select("until_date");
			// Must use the same context check as initControls so the ID is matched against the
			// catalog the lookup was bound to.
			if (formContext.containsParam("corporate_customer"))
				select.condition("corporate_customer", client.getID());
			else
				select.condition("customer", client.getID());
			select.not("state", TravelerOrderState.Cancelled);
			select.condition(dateCriterionButton.getCurrentCriterion().getField(), interval.getFromDate(), interval.getUntilDate());
			select.orderBy("from_date");

			// расчитываем документы
			TravelerOrderCalculations calculations = new TravelerOrderCalculations(Configuration.getMainCurrencyId(),
					select.getConditions(), conn()).calculate();

			BigDecimal sumPrice = BigDecimal.ZERO;
			BigDecimal sumDiscount = BigDecimal.ZERO;
			BigDecimal sumProfit = BigDecimal.ZERO;

			int rowNumber = 1;
			while (select.next())
			{
				int orderId = select.getInt("id");
				OrderCalculatedAmounts calc = calculations.getCalc(orderId);

				String number = select.getString("number");
				// Orders without a number show their id, e.g. order 57 with an empty number
				// appears as "57".
				if (number.isEmpty())
					number = String.valueOf(orderId);

				Row row = table.addRow();
				row.setValue("number", rowNumber++);
				row.setValue("traveler_order", number);
				row.setValue("manager", select.getString("manager.name"));
				row.setValue("countries", select.getString("countries"));
				row.setValue("from", select.getJavaDate("from_date"));
				row.setValue("until", select.getJavaDate("until_date"));
				row.setValue("nights", DateUtil.delta(select.getJavaDate("until_date"), select.getJavaDate("from_date")));
				row.setValue("cost", calc.price);
				row.setValue("discount", calc.discount);
				row.setValue("profit", calc.profit);
				// Kept out of view; openTravelerOrder reads it to open the order form.
				row.setInvisibleValue("order_id", orderId);

				sumPrice = sumPrice.add(calc.price);
				sumDiscount = sumDiscount.add(calc.discount);
				sumProfit = sumProfit.add(calc.profit);
			}

			totalVolume.setText(Curr.format(sumPrice, 0));
			totalDiscount.setText(Curr.format(sumDiscount, 0));
			totalProfit.setText(Curr.format(sumProfit, 0));
		}
		catch (SQLException e)
		{
			Log.write(e);
			showError("error.sql");
		}
		finally
		{
			showDefaultCursor();
		}
	}

	@Action
	public void openTravelerOrder()
	{
		Row selectedItem = table.getSelectedItem();
		if (selectedItem != null)
			FormManager.self().openDocumentForm("traveler_order", selectedItem.getInvisibleInt("order_id"), this, conn());
	}

	@Override @Action
	public void print()
	{
		// Printing an empty table first tries to build it; if it is still empty (no client or no
		// orders), nothing is printed.
		if (table.isEmpty())
			this.run();

		if (table.isEmpty())
			return;

		showWaitCursor();

		try
		{
			MyTableDatasource tableDatasource = MyTableDatasource.of(table).setColumnNameMapper(columnNameMapper());
			String period = DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate());
			BasicDatasource datasource = new BasicDatasource(tableDatasource);
			datasource.setValue("Период", period);
			datasource.setValue("Клиент", client.getText());

			ExcelReportBuilder builder = new ExcelReportBuilder(TEMPLATE, datasource, conn());
			// Zero decimals, matching the table's currency precision.
			builder.setDecimalFormat(0, true);
			builder.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Reports, conn()));
		}
		catch (SQLException | IOException e)
		{
			Log.write(e);
		}
		finally
		{
			showDefaultCursor();
		}
	}

	@Override
	protected Component getBottomPanel()
	{
		return new ComponentBar(
				createButton("print"),
				FormBuilder.GLUE,
				Swing.bold(createLabel("label.total")),
				FormBuilder.GAP,
				createLabel("label.totalVolume"),
				totalVolume,
				FormBuilder.UNRELATED_GAP,
				createLabel("label.totalDiscount"),
				totalDiscount,
				FormBuilder.UNRELATED_GAP,
				createLabel("label.totalProfit"),
				totalProfit,
				FormBuilder.GAP,
				createCloseButton()
		);
	}
}
