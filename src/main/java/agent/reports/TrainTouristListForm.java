/*
 * Lists tourists travelling on train services inside package services of non-cancelled orders for
 * one country and one date, for printing as a passenger list. update checks the country and date,
 * queries train entries joined to their package service, order and tourists, and keeps only
 * entries whose train date equals the chosen date. Train entries on other dates that are neither
 * the order's start nor end date are collected and reported as suspicious orders. The order column
 * shows the order id or its number, depending on the numerator loaded in initTable, and a double
 * click opens the order.
 */
package agent.reports;

import beans.combobox.DBComboBox;
import beans.field.DateField;

import bl.Configuration;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.date.Date;
import common.db.SqlSelect;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import forms.FormManager;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import order.TravelerOrderState;
import order.service.OrderServiceType;
import order.service.ServiceState;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ReportBuilder;

import tourism.conf.numerator.Numerator;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;
import tourism.reports.ReportForm;

import util.Log;

@SuppressWarnings("serial")
public class TrainTouristListForm extends ReportForm {
	
	private static final String TEMPLATE = "agent/report/СписокТуристовНаПоезд.xls";
	
	DBComboBox country = new DBComboBox();
	/**
	 * Only the From and Until criteria are offered; the selected one decides which order date must
	 * equal the chosen date.
	 */
	DateCriterionButton dateCriterion = new DateCriterionButton(DateCriterion.From, DateCriterion.Until);
	DateField date = new DateField();
	/**
	 * Defaults to ID, so if loading the order numerator fails, the order column shows ids.
	 */
	private Numerator numerator = Numerator.ID;
	
	@Override
	protected JPanel buildTopPanel() {
		return ComponentBar.of(
				createLabel("label.country"), Swing.setWidth(country, 150), FormBuilder.UNRELATED_GAP,
				dateCriterion, 2, date,
				FormBuilder.UNRELATED_GAP,
				createUpdateButton(),
				FormBuilder.UNRELATED_GAP,
				messenger.getLabel()
		);
	}

	@Override
	protected void initControls() {
		country.load("countries", conn());
		// Preselects a default country so the report can run without choosing one.
		country.setSelectedItem("Россия");
		if(Configuration.dev()) {
			date.setDate(Date.of(26, 2, 2013));
		}
		initTable();
	}
	
	private void initTable() {
		try {
			// On a database error the numerator stays ID and the error is only logged.
			numerator = Numerator.getOrId("traveler_order", conn());
		} catch (SQLException e) {
			Log.write(e);
		}
		MyTable table = rowTable();
		table.setCurrencyPrecision(0);
		table.setColumnLabelProvider(TrainTouristListForm.class);
		table.createColumn("order", Integer.class);
		table.createColumn("route", String.class);
		table.createColumn("tourist", String.class);
		table.createColumn("dob", java.util.Date.class);
		table.createColumn("passport_number", String.class);
		table.createColumn("class", String.class);
		// Ids get a narrow fixed column; custom numbers keep the default width.
		if (numerator == Numerator.ID) {
			table.setFixedWidth("order", 80);
		}
		table.setFixedWidth("dob", 100);
		table.alignCenter("order");
		table.setDoubleClickAction(action("openTravelerOrder"));
		table.updateStructure();
	}
	
	@Action
	public void openTravelerOrder() {
		Row row = rowTable().getSelectedItem();
		if (row != null) {
			// Uses the hidden order id, not the shown number, which may be a custom number.
			FormManager.self().openDocumentForm("traveler_order", row.getInvisibleInt("order_id"), this, conn());
		}
	}
	
	/**
	 * Stops at the first missing field, country before date, with a message for it.
	 */
	private boolean checkParams() {
		if(country.isClear()) { showMessage("message.chooseCountry"); return false; }
		if(date.isClear()) { showMessage("message.inputDate"); return false; }
		return true;
	}

	@Override
	public void update() {
		if (!checkParams()) {
			return;
		}
		showWaitCursor();
		try {
			MyTable table = rowTable();
			table.clear();
			// Path from a train entry to its tourist record, reused for each tourist field below.
			String table_tourist = "package_service.traveler_order_package_service_tourists.order_tourist.tourist";
			SqlSelect select = new SqlSelect("traveler_order_package_trains", conn());
			select.select("package_service.date").as("date");
			select.select("package_service.service.traveler_order").as("order_id");
			select.select("package_service.service.traveler_order.number").as("order_number");
			select.select("package_service.name").as("route");
			select.select("package_service.service.traveler_order.from_date").as("from");
			select.select("package_service.service.traveler_order.until_date").as("until");
			select.select(table_tourist + ".name").as("name");
			select.select(table_tourist + ".full_name").as("full_name");
			select.select(table_tourist + ".passport").as("passport_number");
			select.select(table_tourist + ".date_of_birth").as("dob");
			select.select("class.name");
			select.select("departure");
			select.select("arrival");
			Date dateValue = date.getDate2();
 			// The order's start or end date, per the selected criterion, must equal the chosen
 			// date; the train's own date is checked in the loop.
 			select.condition(dateCriterion.getCurrentCriterion().getField("package_service.service.traveler_order"), dateValue);
			select.not("package_service.service.traveler_order.state", TravelerOrderState.Cancelled);
			select.condition("package_service.type", new HasId[]{OrderServiceType.Train});
			select.condition("package_service.service.type", new HasId[]{OrderServiceType.Package});
			select.condition("package_service.service.traveler_order.traveler_order_countries.country", country.getID());
			select.not("package_service.service.state", ServiceState.CANCELLED);
			// Train entries with no tourist joined are skipped.
			select.notNull(table_tourist + ".id");
			select.orderBy("package_service.service.traveler_order");
			// Order ids whose train date falls on neither the chosen date nor the order's start or
			// end date.
			Set<Integer> suspiciousOrders = Sets.newHashSet();
			while(select.next()) {
				Date date = select.getDate("date");
				Date from = select.getDate("from");
				Date until = select.getDate("until");
				// Entries with no train date are neither listed nor flagged.
				if (date != null) {
					if (date.equals(dateValue)) {
						Row row = table.addRow();
						int order = select.getInt("order_id");
						row.setValue("order", getOrderNumber(order, select.getString("order_number")));
						row.setValue("route", select.getString("route"));
						// The full name is preferred; the short name is used when the full name is
						// empty.
						row.setValue("tourist", select.getString("full_name").isEmpty() ? select.getString("name") : select.getString("full_name"));
						row.setValue("dob", select.getJavaDate("dob"));
						row.setValue("passport_number", select.getString("passport_number"));
						row.setValue("class", select.getString("class.name"));
						// Departure and arrival stay hidden on screen but are named in the print
						// column mapping.
						row.setInvisibleValue("departure", select.getString("departure"));
						row.setInvisibleValue("arrival", select.getString("arrival"));
						row.setInvisibleValue("order_id", order);
					} else {
						// train date lies neither on the report date nor on the order's start or end
						if (!date.equals(until) && !date.equals(from)) {
							suspiciousOrders.add(select.getInt("order_id"));
						}
					}
				}
			}
			if (suspiciousOrders.size() > 0) {
				// Example: ids 42, 7 and 42 give the text "7, 42", since the set drops the
				// duplicate and the copy is sorted.
				String orderNumbers = Joiner.on(", ").join(Ordering.natural().sortedCopy(suspiciousOrders));
				showOldMessageWithParamsPermanently("message.suspiciousOrders", orderNumbers);
			}
		} catch (SQLException e) {
			showError("error.sql");
			Log.write(e);
		} finally {
			showDefaultCursor();
		}
	}
	
	private String getOrderNumber(int orderId, String orderNumber) {
		// Example: with a custom numerator, id 512 and number A-3 give A-3; with an empty number
		// or the ID numerator they give 512.
		if (numerator == Numerator.ID || orderNumber.isEmpty()) {
			return String.valueOf(orderId);
		}
		return orderNumber;
	}

	@Override
	protected String getTemplate() {
		return TEMPLATE;
	}

	@Override
	protected void beforePrint(BasicDatasource datasource, ReportBuilder builder) {
		// Template header values come from the current filter controls, not from the rows.
		datasource.setValue("Страна", country.getText());
		datasource.setValue("Дата", date.getDate());
	}
	
	private Map<String, String> columnNameMapper() {
		// Maps template column names to table ids, including the hidden departure and arrival
		// values.
		return ImmutableMap.<String, String>builder()
				.put("НомерЗаявки", "order")
				.put("Турист", "tourist")
				.put("ДатаРождения", "dob")
				.put("НомерПаспорта", "passport_number")
				.put("ТипВагона", "class")
				.put("Маршрут", "route")
				.put("Отправление", "departure")
				.put("Прибытие", "arrival")
				.build();
	}

	@Override
	protected BasicDatasource getPrintDatasource() {
		MyTableDatasource<Row> datasource = new MyTableDatasource<>(rowTable());
		datasource.setColumnNameMapper(columnNameMapper());
		return new BasicDatasource(datasource);
	}


}
