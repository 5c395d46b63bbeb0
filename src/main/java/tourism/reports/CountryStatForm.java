/*
 * Shows per-country order statistics for a date interval, optionally limited to one manager, with
 * the date column chosen by the criterion button. update() calls the static load(), which selects
 * non-cancelled orders with their countries, prices them with TravelerOrderCalculations over the
 * same conditions, and folds them into one CountryReportRow per country before filling the table.
 * When the caller is DashboardForm, the interval comes from the form context and the report runs
 * on opening; otherwise the interval is loaded from and saved to user parameters. Double-clicking
 * a row opens a per-country form, and printing fills a spreadsheet template from the table.
 */
package tourism.reports;

import beans.combobox.DBComboBox;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.AppCore;

import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import forms.FormContext;
import forms.FormManager;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.swing.JPanel;

import order.TravelerOrderState;
import order.report.SpecialOrderHandler;
import order.tourist.TouristUtils;

import org.jdesktop.application.Action;

import report.model.BasicDatasource;
import report.model.MyTableDatasource;
import report.output.ReportBuilder;

import tourism.UserParams;
import tourism.dashboard.DashboardForm;

import util.Log;
import util.datetime.DateFormat;
import util.swing.IntervalPanel;

public class CountryStatForm extends ReportForm {
  private static final String TEMPLATE = "agent/stat/СтатистикаПоСтранам.xls";
  public static final String COUNTRIES_REPORT_FROM = "country-stat-from";
  public static final String COUNTRIES_REPORT_UNTIL = "country-stat-until";

  IntervalPanel interval = new IntervalPanel();
  DBComboBox manager = new DBComboBox();

  /**
   * Set in init from the caller. When true, saved parameters are neither loaded nor saved, and
   * update runs as soon as the form opens.
   */
  private boolean openedFromDashboard;
  private SpecialOrderHandler specialOrderHandler = new SpecialOrderHandler();
  DateCriterionButton dateCriterionButton = new DateCriterionButton();

  /**
   * Handed to the special-order menus on the update and print buttons, so those menus go through
   * the same update and print methods as the plain buttons.
   */
  private final Runnable runCode = this::update;
  private final Runnable printCode = this::print;

  /**
   * Pairs a template name with each of the ten column keys created in initTable.
   * getPrintDatasource hands this map to the table datasource, so printed columns line up with the
   * template.
   */
  private Map<String, String> columnMap() {
    return ImmutableMap.<String, String>builder().
      put("Страна", "country").
      put("Заявки", "orders").
      put("Туристы", "tourists").
      put("Стоимость", "price").
      put("Себестоимость", "net_cost").
      put("Комиссия", "discount").
      put("Выручка", "profit").
      put("СредняяСтоимостьЗаявки", "average_order_cost").
      put("СредняяВыручкаПоЗаявкам", "average_order_profit").
      put("СредняяВыручкаПоТуристам", "average_profit_on_tourist").
      build();
  }

  @Override
  protected JPanel buildTopPanel() {
    ComponentBar bar = new ComponentBar();
    bar.addFixed(dateCriterionButton);
    bar.addRelatedGap();
    bar.addFixed(interval.getFullPanel());
    bar.addGap();
    // The manager filter appears only in multi-user mode; in single-user mode ReportFormUtils also
    // leaves the combo unloaded.
    if (AppCore.multiUser()) {
      bar.addFixed(createLabel("label.manager"));
      bar.addRelatedGap();
      bar.addFixed(Swing.setScaledWidth(manager, 120));
    }
    bar.addGap();
    bar.addFixed(specialOrderHandler.attachDropDownMenu(createUpdateButton(), conn(), runCode));
    bar.addUnrelatedGap();
    bar.addFixed(messenger.getLabel());
    return bar;
  }

  @Override
  protected Component getBottomPanel() {
    return new ComponentBar(
      specialOrderHandler.attachDropUpMenu(createButton("print"), conn(), printCode),
      FormBuilder.GLUE,
      createCloseButton());
  }

  @Override
  protected void init() {
    // Only a DashboardForm caller supplies the interval through the context's date parameters; for
    // other callers the dates are left to loadParameters.
    openedFromDashboard = formContext.getCaller() instanceof DashboardForm;
    if (openedFromDashboard) {
      interval.setDates(
        formContext.getDateParam(COUNTRIES_REPORT_FROM),
        formContext.getDateParam(COUNTRIES_REPORT_UNTIL));
    }
  }

  @Override
  protected void formOpened() {
    // Dashboard dates are complete on arrival, so the report runs at once; otherwise it waits for
    // the update button.
    if (openedFromDashboard) {
      update();
    }
  }

  @Override
  protected void initControls() {
    ReportFormUtils.initManagerCombobox(manager, conn());
    initTable();
  }

  private void initTable() {
    MyTable table = rowTable();
    // Amounts show without decimals, and beforePrint applies the same zero-decimal format to the
    // printed report.
    table.setCurrencyPrecision(0);
    table.setColumnLabelProvider(CountryStatForm.class);
    table.createColumn("country", String.class);
    table.createColumn("orders", Integer.class);
    table.createColumn("tourists", Integer.class);
    table.createColumn("price", BigDecimal.class);
    table.createColumn("net_cost", BigDecimal.class);
    table.createColumn("discount", BigDecimal.class);
    table.createColumn("profit", BigDecimal.class);

    table.createColumn("average_order_cost", BigDecimal.class);
    table.createColumn("average_order_profit", BigDecimal.class);
    table.createColumn("average_profit_on_tourist", BigDecimal.class);

    table.setDefaultFixedColumnWidths();
    table.setFixedWidth("tourists", 60);
    table.setFixedWidth("orders", 60);
    table.setHorizontalAlignment("tourists", HorizontalAlignment.Center);
    table.setHorizontalAlignment("orders", HorizontalAlignment.Center);

    // The action reads the hidden countryId that update stores in each row.
    table.setDoubleClickAction(action("openCountryReport"));

    table.updateStructure();
  }

  @Override
  protected void saveParameters() throws SQLException {
    // Dates passed in by the dashboard are not written back, so the user's own saved interval
    // stays as it was.
    if (openedFromDashboard) {
      return;
    }
    UserParams.setParam(COUNTRIES_REPORT_FROM, interval.getFromDate(), conn());
    UserParams.setParam(COUNTRIES_REPORT_UNTIL, interval.getUntilDate(), conn());
  }

  @Override
  protected void loadParameters() throws SQLException {
    if (openedFromDashboard) {
      return;
    }

    interval.setDates(
      UserParams.getDate(COUNTRIES_REPORT_FROM, conn()),
      UserParams.getDate(COUNTRIES_REPORT_UNTIL, conn()));
  }

  @Override
  public void update() {
    showWaitCursor();
    try {
      MyTable<Row> table = rowTable();
      table.clear();

      // 0 means no manager filter, matching the mgrId > 0 check in load.
      int mgrId = manager.isClear() ? 0 : manager.getID();
      for (CountryReportRow row: load(interval.getFromDate(), interval.getUntilDate(), mgrId, dateCriterionButton.getCurrentCriterion(), conn())) {
        Row r = table.addRow();

        // Kept out of view for openCountryReport, which needs the id rather than the name.
        r.setInvisibleValue("countryId", row.countryId);
        r.setValue("country", row.country);

        r.setValue("orders", row.getOrderCount());
        r.setValue("tourists", row.getTouristCount());

        r.setValue("price", row.getPrice());
        r.setValue("net_cost", row.getNetCost());
        r.setValue("discount", row.getDiscount());
        r.setValue("profit", row.getProfit());

        r.setValue("average_order_cost", row.getAverageOrderCost());
        r.setValue("average_order_profit", row.getAverageOrderProfit());
        r.setValue("average_profit_on_tourist", row.getAverageProfitOnTourist());
      }
    } catch (SQLException e) {
      showError("error.sql");
      Log.write(e);
    } finally {
      showDefaultCursor();
    }
  }

  /**
   * Public and static, so the aggregation runs without the form. It returns one row per country in
   * the query, in country-name order, and an order linked to several countries is counted under
   * each of them.
   */
  public static Collection<CountryReportRow> load(Date fromDate, Date toDate, int mgrId, DateCriterion criterion, Conn conn) throws SQLException {
    SqlSelect query = new SqlSelect("traveler_order", conn);
    // Every selected column is fixed by the order and the country, so DISTINCT leaves one result
    // row per order and country pair.
    query.distinct();
    query.select("traveler_order_countries.country").as("country");
    query.select("traveler_order_countries.country.name").as("country.name");
    query.select("id").as("order");
    query.select("view_order_ntourists.ntourists").as("tourists");
    query.select("adults");
    query.select("children");

    // The criterion picks which order date column must fall in the interval; for example,
    // DateCriterion.Until filters on until_date.
    query.condition(criterion.getField(), fromDate, toDate);
    if (mgrId > 0) {
      query.condition("manager", mgrId);
    }

    query.not("state", TravelerOrderState.Cancelled);
    query.orderBy("traveler_order_countries.country.name");

    // The calculations are built from the query's own conditions, and calculate() must finish
    // before the loop looks up amounts by order id.
    TravelerOrderCalculations calc = new TravelerOrderCalculations(query.getConditions(), conn).calculate();

    // one row per country, in query order, accumulating its orders
    Map<Integer, CountryReportRow> rows = Maps.newLinkedHashMap();

    while (query.next()) {
      int countryId = query.getInt("country");
      String name = query.getString("country.name");

      CountryReportRow row;
      // The first sighting of a country creates its row; later orders for that country add to the
      // same row.
      if (rows.containsKey(countryId)) {
        row = rows.get(countryId);
      } else {
        row = new CountryReportRow(countryId, name);
        rows.put(countryId, row);
      }

      // An order with no calculated amounts adds nothing, although its country's row has already
      // been created and still appears.
      OrderCalculatedAmounts item = calc.getCalc(query.getInt("order"));
      if (item != null) {
        // TouristUtils resolves the tourist count from the adults and children columns together
        // with the ntourists view value.
        row.addOrderInfo(TouristUtils.getNumTourists(query.getInt("adults"), query.getInt("children"), query.getInt("tourists")),
          item.price, item.netCost, item.discount, item.profit);
      }
    }
    // The linked map keeps first-seen order, which follows the ORDER BY on country name.
    return rows.values();
  }

  @Action
  public void openCountryReport() {
    Row row = rowTable().getSelectedItem();
    // With no selected row, the double-click does nothing.
    if (row != null) {
      FormContext context = new FormContext(this, conn());
      context.setParam("country", row.getInvisibleInt("countryId"));
      context.setParam("from", interval.getFromDate());
      context.setParam("until", interval.getUntilDate());
      // The country form receives the same interval and date criterion that produced this table.
      context.setParam("dateCriterion", dateCriterionButton.getSelected());
      FormManager.self().openForm("country_report", context);
    }
  }

  @Override
  protected void beforePrint(BasicDatasource depo, ReportBuilder builder) {
    // The template's period field gets the formatted interval.
    depo.setValue("Период", DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate()));
    builder.setDecimalFormat(0, true);
  }

  @Override
  protected BasicDatasource getPrintDatasource() {
    // Uses the same table source as the base class, plus the column-name mapping the template
    // expects.
    return new BasicDatasource(MyTableDatasource.of(rowTable()).setColumnNameMapper(columnMap()));
  }

  @Override
  public String getTemplate() {
    return TEMPLATE;
  }
}
