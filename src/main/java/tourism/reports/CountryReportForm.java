/*
 * Report of traveler orders for one chosen country over a date range, optionally narrowed to one
 * manager. update() builds a distinct query on traveler_order with these filters and excludes
 * cancelled orders. It computes the order amounts with the same conditions, then fills the row
 * table and sums four money totals into the bottom labels. Printing reuses the rows already shown:
 * the table is wrapped as the print datasource, and a name map translates the template's column
 * names to table column ids. The chosen country and interval are saved and restored as user
 * parameters. Parameters passed in the form context can pre-select the filters and run the report
 * at once.
 */
package tourism.reports;

import agent.top.TopAgentOrderCountries;

import beans.combobox.DBComboBox;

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
import core.top.TopItems;

import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormManager;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import order.TravelerOrderState;
import order.report.SpecialOrderHandler;
import order.tourist.TouristUtils;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ReportBuilder;

import tourism.UserParams;

import util.Curr;
import util.Log;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.swing.IntervalPanel;

public class CountryReportForm extends ReportForm {

    /**
     * Template path returned by getTemplate for printing.
     */
    private static final String TEMPLATE = "agent/report/ОтчетПоСтране.xls";
    DBComboBox country = new DBComboBox();
    DBComboBox manager = new DBComboBox();
    IntervalPanel interval = new IntervalPanel();
    JLabel totalVolume = Swing.bold(new JLabel("0"));
    JLabel totalNetCost = Swing.bold(new JLabel("0"));
    JLabel totalDiscount = Swing.bold(new JLabel("0"));
    JLabel totalProfit = Swing.bold(new JLabel("0"));
    private SpecialOrderHandler specialOrderHandler = new SpecialOrderHandler();
    DateCriterionButton dateCriterionButton = new DateCriterionButton();
    /**
     * Bound once, so the special-order menus on the update and print buttons can re-run the same
     * actions after an option is chosen.
     */
    private final Runnable runCode = this::update;
    private final Runnable printCode = this::print;
    private TopItems topCountries;
    /**
     * Keys under which the country and the interval are stored as user parameters; the manager and
     * the date criterion are not saved.
     */
    private static final String COUNTRY_REPORT_COUNTRY = "country-report-country";
    private static final String COUNTRY_REPORT_FROM = "country-report-from";
    private static final String COUNTRY_REPORT_UNTIL = "country-report-until";

    /**
     * Keys are the column names used in the print template, and values are the column ids created
     * in initTable and filled in update. A value must match one of those ids exactly for the
     * template column to receive data.
     */
    private Map<String, String> columnNameMapper() {
        return ImmutableMap.<String, String>builder()
                .put("НомерЗаявки", "order_number")
                .put("НачалоТура", "from")
                .put("КонецТура", "until")
                .put("Ночи", "nights")
                .put("Страны", "countries")
                .put("Менеджер", "manager")
                .put("Клиент", "client")
                .put("Туристы", "tourists")
                .put("Стоимость", "price")
                .put("Себестоимость", "net_cost")
                .put("Комиссия", "discount")
                .put("Выручка", "profit")
                .build();
    }

    @Override
    protected JPanel buildTopPanel() {
        ComponentBar bar = new ComponentBar();
        bar.addFixed(dateCriterionButton);
        bar.addRelatedGap();
        bar.addFixed(interval.getFullPanel());
        bar.addGap();
        bar.addFixed(createLabel("label.country"));
        bar.addRelatedGap();
        bar.addFixed(Swing.setWidth(country, 150));
        bar.addGap(3);
        // topCountries is assigned in initControls, so that must run before this panel is built,
        // or this call fails on null.
        bar.addFixed(topCountries.getTopButton());
        bar.addGap();
        // The manager filter is placed on the panel only in multi-user mode.
        if (AppCore.multiUser()) {
            bar.addFixed(createLabel("label.manager"));
            bar.addRelatedGap();
            bar.addFixed(Swing.setWidth(manager, 120));
            bar.addGap();
        }
        // The update button carries the special-order drop-down menu, which runs runCode.
        bar.addFixed(specialOrderHandler.attachDropDownMenu(createUpdateButton(), conn(), runCode));
        return bar;
    }

    @Override
    protected Component getBottomPanel() {
        // The print button carries the drop-up counterpart with printCode. The four total labels
        // on the right are the ones update rewrites after each run.
        return new ComponentBar(
                specialOrderHandler.attachDropUpMenu(createButton("print"), conn(), printCode),
                FormBuilder.UNRELATED_GAP,
                messenger.getLabel(),
                FormBuilder.GLUE,
                Swing.bold(createLabel("label.total")),
                FormBuilder.GAP,
                createLabel("label.totalVolume"), totalVolume, FormBuilder.UNRELATED_GAP,
                createLabel("label.totalNetCost"), totalNetCost, FormBuilder.UNRELATED_GAP,
                createLabel("label.totalDiscount"), totalDiscount, FormBuilder.UNRELATED_GAP,
                createLabel("label.totalProfit"), totalProfit,
                FormBuilder.GAP,
                createCloseButton()
        );
    }

    @Override
    protected void initControls() {
        country.load("countries", conn());
        country.setMyLocale(Locales.RU);
        // The most frequent countries are wrapped with the country combobox, so the top button
        // next to it can pick one of them.
        List topCountries = TopAgentOrderCountries.SELF.getTopCountries(conn());
        this.topCountries = new TopItems(topCountries, country);
        ReportFormUtils.initManagerCombobox(manager, conn());
        initTable();
    }

    @Override
    protected void saveParameters() throws SQLException {
        UserParams.setParam(COUNTRY_REPORT_COUNTRY, country.getID(), conn());
        UserParams.setParam(COUNTRY_REPORT_FROM, interval.getFromDate(), conn());
        UserParams.setParam(COUNTRY_REPORT_UNTIL, interval.getUntilDate(), conn());
    }

    @Override
    protected void loadParameters() throws SQLException {
        // Restores the last saved country and interval; loading these values does not run the
        // report.
        country.setID(UserParams.getInt(COUNTRY_REPORT_COUNTRY, conn()));
        interval.setDates(
                UserParams.getDate(COUNTRY_REPORT_FROM, conn()),
                UserParams.getDate(COUNTRY_REPORT_UNTIL, conn()));
    }

    @Override
    public void formCreated() {
        // Any of the three context parameters marks the form as pre-filled, and only then is the
        // report run at once.
        boolean hasParams = false;
        if (formContext.containsParam("country")) {
            hasParams = true;
            country.setID(formContext.getIntParam("country"));
        }
        if (formContext.containsParam("from") || formContext.containsParam("until")) {
            hasParams = true;
            // Both bounds are set together whenever either key is present.
            interval.setDates(formContext.getDateParam("from"), formContext.getDateParam("until"));
        }
        if (formContext.containsParam("dateCriterion")) {
            hasParams = true;
            // The parameter object is cast directly, so the caller must pass a DateCriterion under
            // this key.
            dateCriterionButton.setCriterion((DateCriterion) formContext.getParam("dateCriterion"));
        }
        if (hasParams) {
            update();
        }
    }

    @Override
    protected void formOpened() {
        if (country.isClear()) {
            country.requestFocus();
        }
    }

    private void initTable() {
        MyTable table = rowTable();
        // Zero currency precision shows whole amounts, matching the zero-decimal format of the
        // totals.
        table.setCurrencyPrecision(0);
        table.setColumnLabelProvider(CountryReportForm.class);
        // These column ids are the keys used by row.setValue in update and the values in
        // columnNameMapper; renaming one means changing all three places.
        table.createColumn("order_number", String.class);
        table.createColumn("from", Date.class);
        table.createColumn("until", Date.class);
        table.createColumn("nights", Integer.class);
        table.createColumn("countries", String.class);
        table.createColumn("manager", String.class);
        table.createColumn("client", String.class);
        table.createColumn("tourists", Integer.class);
        table.createColumn("price", BigDecimal.class);
        table.createColumn("net_cost", BigDecimal.class);
        table.createColumn("discount", BigDecimal.class);
        table.createColumn("profit", BigDecimal.class);
        table.setDefaultFixedColumnWidths();
        table.setFixedWidth("order_number", 100);
        table.setFixedWidth("nights", 60);
        table.setFixedWidth("tourists", 60);
        table.setHorizontalAlignment("order_number", HorizontalAlignment.Center);
        table.setHorizontalAlignment("nights", HorizontalAlignment.Center);
        table.setHorizontalAlignment("tourists", HorizontalAlignment.Center);
        // Double-click opens the order behind the selected row.
        table.onDoubleClick(this::openTravelerOrder);
        table.updateStructure();
    }

    @Override
    @Action
    public void update() {
        // Without a country nothing is queried, and checkParams has already shown a message.
        if (!checkParams()) {
            return;
        }
        showWaitCursor();
        try {
            MyTable table = rowTable();
            // Old rows are removed before querying, so an SQL error leaves only the rows added
            // before the failure.
            table.clear();

            SqlSelect select = new SqlSelect("traveler_order", conn());
            select.distinct();
            select.select("id");
            select.select("number");
            select.select("countries");
            select.select("manager.name").as("manager");
            select.select("from_date").as("from");
            select.select("until_date").as("until");
            select.select("customer.name").as("customer");
            select.select("view_order_ntourists.ntourists").as("tourists");
            select.select("adults");
            select.select("children");
            select.condition("traveler_order_countries.country", country.getID());
            // The date column being filtered comes from the current date criterion, and the range
            // comes from the interval panel.
            select.condition(
                    dateCriterionButton.getCurrentCriterion().getField(),
                    interval.getFromDate(), interval.getUntilDate());
            if (manager.isSelected()) {
                select.condition("manager", manager.getID());
            }
            // Cancelled orders are left out of both the rows and the totals.
            select.not("state", TravelerOrderState.Cancelled);
            select.orderBy("from_date");
            select.orderBy("input_datetime");
            select.orderBy("until_date");

            // Amounts are computed from the same conditions as the row query, before iterating, so
            // getCalc can look up each listed order by id.
            TravelerOrderCalculations calculations = new TravelerOrderCalculations(
                    select.getConditions(), conn()).calculate();

            // Running totals start at zero, so with no matching orders every label shows zero.
            BigDecimal sumPrice = BigDecimal.ZERO;
            BigDecimal sumNetCost = BigDecimal.ZERO;
            BigDecimal sumDiscount = BigDecimal.ZERO;
            BigDecimal sumProfit = BigDecimal.ZERO;

            while (select.next()) {
                int orderId = select.getInt("id");
                OrderCalculatedAmounts calc = calculations.getCalc(orderId);
                String number = select.getString("number");
                // Orders without a number show their id instead; an order with id 1207 and an
                // empty number is listed as "1207".
                if (number.isEmpty()) {
                    number = String.valueOf(orderId);
                }
                String customer = select.getString("customer");
                Date fromDate = select.getJavaDate("from");
                Date untilDate = select.getJavaDate("until");
                // TouristUtils derives the tourist count from the adult and child counts and the
                // count from view_order_ntourists.
                int numTourists = TouristUtils.getNumTourists(
                        select.getInt("adults"),
                        select.getInt("children"),
                        select.getInt("tourists"));

                Row row = table.addRow();
                // The hidden order id is what openTravelerOrder reads to open the document.
                row.setInvisibleValue("traveler_order", orderId);
                row.setValue("order_number", number);
                row.setValue("manager", select.getString("manager"));
                row.setValue("countries", select.getString("countries"));
                row.setValue("from", fromDate);
                row.setValue("until", untilDate);
                row.setValue("nights", DateUtil.delta0(untilDate, fromDate));
                row.setValue("client", customer);
                row.setValue("tourists", numTourists);
                row.setValue("price", calc.price);
                row.setValue("net_cost", calc.netCost);
                row.setValue("discount", calc.discount);
                row.setValue("profit", calc.profit);
                // The totals add exactly the values placed in each row, so each label equals the
                // sum of its column.
                sumPrice = sumPrice.add(calc.price);
                sumNetCost = sumNetCost.add(calc.netCost);
                sumDiscount = sumDiscount.add(calc.discount);
                sumProfit = sumProfit.add(calc.profit);
            }
            totalVolume.setText(Curr.format(sumPrice, 0));
            totalNetCost.setText(Curr.format(sumNetCost, 0));
            totalDiscount.setText(Curr.format(sumDiscount, 0));
            totalProfit.setText(Curr.format(sumProfit, 0));
        } catch (SQLException e) {
            showError("error.sql");
            Log.write(e);
        } finally {
            showDefaultCursor();
        }
    }

    public void openTravelerOrder() {
        Row row = (Row) rowTable().getSelectedItem();
        // With no selected row nothing opens.
        if (row != null) {
            FormManager.self().openDocumentForm(
                    "traveler_order", row.getInvisibleInt("traveler_order"), this, conn());
        }
    }

    private boolean checkParams() {
        if (country.isClear()) {
            showMessage("message.chooseCountry");
            return false;
        }
        return true;
    }

    @Override
    protected void beforePrint(BasicDatasource datasource, ReportBuilder builder) {
        // Header values for the template are the country's display text and the formatted
        // interval; the builder is set to zero decimal places like the on-screen table.
        datasource.setValue("Страна", country.getText());
        datasource.setValue("Период", DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate()));
        builder.setDecimalFormat(0, true);
    }

    @Override
    protected BasicDatasource getPrintDatasource() {
        // Wraps the row table itself, so printing outputs whatever the last update displayed, not
        // a fresh query.
        MyTableDatasource datasource = new MyTableDatasource(rowTable());
        datasource.setColumnNameMapper(columnNameMapper());
        return new BasicDatasource(datasource);
    }

    @Override
    protected String getTemplate() {
        return TEMPLATE;
    }
}
