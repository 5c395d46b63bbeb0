/*
 * Builds a report form that finds problem traveler orders in a date interval and shows them in up
 * to three tabs: client payment problems, supplier payment problems and negative profit. run loads
 * one row per non-cancelled service of the matching orders, batch-loads each order's calculations,
 * payments and costs, and sorts each problem into row lists that fill the three tables. updatePane
 * then shows a tab only for each non-empty table and records which table sits at which tab index,
 * so double-click and export can find it. print exports the non-empty tables to an Excel template,
 * running the report first if every table is empty.
 */
package order.report;

import agent.order.payment.OrderCompositeCosts;
import agent.order.payment.OrderCostsLoader;
import agent.order.payment.Paid;
import agent.order.payment.PaymentBalanceFinder;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import beans.combobox.DBComboBox;

import bl.Configuration;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.Currency;
import common.base.date.DateUtils;
import common.db.Conditions;
import common.db.SqlSelect;
import common.swing.Resources;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.AppCore;
import core.model.Role;

import financial.calc.CurrencyExchanger;
import financial.calc.ServiceId;
import financial.calc.TravelerOrderCalculations;

import forms.FormManager;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import order.CompositeAmount;
import order.TravelerOrderState;
import order.service.ServiceState;
import order.tourist.TouristUtils;

import org.jdesktop.application.Action;

import report.OutputFormat;
import report.model.BasicDatasource;
import report.model.DatasourceList;
import report.model.MyTableDatasource;
import report.output.ExcelReportBuilder;

import tourism.UserParams;
import tourism.reports.AbstractReportForm;
import tourism.reports.DateCriterionButton;
import tourism.reports.ReportFormUtils;

import util.Curr;
import util.Log;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.swing.IntervalPanel;

public class TravelerOrderProblemsReportForm extends AbstractReportForm {
    /**
     * Excel template path that ExcelReportBuilder fills in print.
     */
    private static final String TEMPLATE = "agent/report/ОтчетПоПроблемнымЗаявкам.xls";
    /**
     * Date range that filters orders on the field picked by dateCriterionButton; it is saved and
     * restored per user by saveParameters and loadParameters.
     */
    IntervalPanel interval  = new IntervalPanel();
    /**
     * Manager filter; it is only placed in the top panel and applied to conditions in multi-user
     * mode.
     */
    DBComboBox manager = new DBComboBox();
    /**
     * Currency into which each debt is consolidated for the numeric debt column; it defaults to
     * the main currency.
     */
    DBComboBox debtCurr = new DBComboBox();
    MyTable<Row> negativeProfitTable = MyTable.create();
    MyTable<Row> customerProblemTable = MyTable.create();
    MyTable<Row> supplierProblemTable = MyTable.create();
    /**
     * Chooses which order date field the interval is applied to.
     */
    DateCriterionButton dateCriterionButton = new DateCriterionButton();
    /**
     * Holds only the tabs of non-empty tables, so tab positions shift from run to run.
     */
    JTabbedPane pane = new JTabbedPane();

    /**
     * Its default selection is set in initControls.
     */
    MyCombobox<OrderCommissionType> orderCommissionTypes = MyCombobox.of(
            OrderCommissionType.ALL_ORDERS,
            OrderCommissionType.EXCLUDE_ORDERS_WITH_COMMISSION_EQUALS_DEBT,
            OrderCommissionType.INCLUDE_ONLY_ORDERS_WITH_COMMISSION_EQUALS_DEBT);

    /**
     * Maps a visible tab index to its table; updatePane rebuilds it on each run, and
     * openTravelerOrder reads it to find the table under the selected tab.
     */
    private Map<Integer, MyTable<Row>> tabIndexToTable = Maps.newHashMap();
    private static final String ORDER_PROBLEM_REPORT_FROM = "order-problem-report-from";
    private static final String ORDER_PROBLEM_REPORT_UNTIL = "order-problem-report-until";
    /**
     * Maps the field names used by the Excel template to the table column names; createDatasource
     * gives it to each exported table.
     */
    private static Map<String, String> columnNameMapper = ImmutableMap.<String, String>builder()
        .put("Проблема", "problem")
        .put("НомерЗаявки", "order_number")
        .put("НачалоТура", "from")
        .put("Ночи", "nights")
        .put("Менеджер", "manager")
        .put("Клиент", "client")
        .put("Поставщик", "supplier")
        .put("Туристы", "tourists")
        .put("Страны", "countries")
        .put("Долг", "debt")
        .put("Выручка", "profit")
        .put("Стоимость_строка", "price_string")
        .put("Себестоимость_строка", "net_cost_string")
        .put("Оплачено_строка", "paid_string")
        .put("Долг_строка", "debt_string")
        .put("Выручка_строка", "profit_string")
        .put("Валюта", "curr")
        .build();

    /**
     * Column type for each column name; createColumnsInTable looks types up here, so every name it
     * is given must be a key.
     */
    private static Map<String, Class> columnNameToType = ImmutableMap.<String, Class>builder()
            .put("problem", String.class)
            .put("order_number", String.class)
            .put("from", Date.class)
            .put("nights", Integer.class)
            .put("manager", String.class)
            .put("client", String.class)
            .put("supplier", String.class)
            .put("tourists", Integer.class)
            .put("countries", String.class)
            .put("price", BigDecimal.class)
            .put("debt", BigDecimal.class)
            .put("profit", BigDecimal.class)
            .put("curr", String.class)
            .put("curr2", String.class)
            .put("price_string", String.class)
            .put("net_cost_string", String.class)
            .put("paid_string", String.class)
            .put("debt_string", String.class)
            .put("profit_string", String.class)
            .build();

    @Override
    protected JPanel build() {
        // Loads the combo boxes and sets up the tables before the panels that hold them are built.
        initControls();
        FormBuilder builder = new FormBuilder("fill:100dlu:grow");
        builder.panel(buildTopPanel());
        builder.panel(pane);
        builder.panel(getBottomPanel());
        return builder.getPanel();
    }

    /**
     * Wraps a table in a panel that grows to fill its space, to serve as tab content.
     */
    private Component createGap(MyTable table){
        FormBuilder builder = new FormBuilder("fill:default:grow");
        builder.panel(table);
        return builder.getPanel();
    }

    @Override
    protected JPanel buildTopPanel() {
        // The manager label and combo box, with their trailing gap, are added only in multi-user
        // mode.
        return new ComponentBar(
            dateCriterionButton,
            FormBuilder.RELATED_GAP,
            interval.getFullPanel(),
            FormBuilder.UNRELATED_GAP,
            MyLabel.create("Валюта долга"),
            debtCurr,
            FormBuilder.UNRELATED_GAP,
            FormBuilder.conditional(AppCore.multiUser(), createLabel("label.manager"), Swing.setWidth(manager, 150),
                FormBuilder.UNRELATED_GAP),
            createRunButton(),
            FormBuilder.UNRELATED_GAP,
            messenger.getLabel(),
            FormBuilder.GLUE
        );
    }

    @Override
    protected void initControls() {
        // Fills the manager list from the database before any report can filter on it.
        ReportFormUtils.initManagerCombobox(manager, conn());
        Swing.setScaledWidth(debtCurr, Curr.getCurrComboboxWidth());
        debtCurr.load("currencies", conn());
        // Preselects the main currency as the debt currency.
        debtCurr.setID(Configuration.getMainCurrencyId());
        orderCommissionTypes.setSelectedItem(OrderCommissionType.EXCLUDE_ORDERS_WITH_COMMISSION_EQUALS_DEBT);
        initTables();
    }

    private void initTables() {
        initCustomerProblemTable();
        initSupplierProblemTable();
        initNegativeProfitTable();
    }

    /**
     * Creates the columns in the given order. Column position matters: runAgentReport renames the
     * header at index 1, which is "debt" in both debt tables.
     */
    private void createColumnsInTable(MyTable table, String... names) {
        for (String name : names) {
            table.createColumn(name, columnNameToType.get(name));
        }
    }

    private void initCustomerProblemTable() {
        // All three tables share this setup: zero currency precision, labels from this class's
        // resources, and a double-click that opens the order.
        customerProblemTable.setCurrencyPrecision(0);
        customerProblemTable.setColumnLabelProvider(TravelerOrderProblemsReportForm.class);
        customerProblemTable.setDoubleClickAction(action("openTravelerOrder"));
        createColumnsInTable(customerProblemTable, "debt_string", "debt", "price_string", "paid_string",
                "order_number", "from", "nights", "manager", "client", "tourists", "countries");
        // A single-user setup has only one manager, so the manager column is hidden there.
        if (AppCore.singleUser()) {
            customerProblemTable.hideColumns("manager");
        }
        customerProblemTable.setHorizontalAlignment("debt_string", HorizontalAlignment.Right);
        customerProblemTable.setHorizontalAlignment("price_string", HorizontalAlignment.Right);
        customerProblemTable.setHorizontalAlignment("paid_string", HorizontalAlignment.Right);
        customerProblemTable.setDefaultFixedColumnWidths();
        setWidthsAndAlignmentsForCommonColumns(customerProblemTable);
    }

    private void initSupplierProblemTable() {
        supplierProblemTable.setCurrencyPrecision(0);
        supplierProblemTable.setColumnLabelProvider(TravelerOrderProblemsReportForm.class);
        supplierProblemTable.setDoubleClickAction(action("openTravelerOrder"));
        createColumnsInTable(supplierProblemTable, "debt_string", "debt", "price_string", "paid_string",
                "order_number", "supplier", "from", "nights", "manager", "tourists", "countries", "client");
        // The client column exists but is always hidden in the supplier table; in single-user mode
        // the manager column is hidden as well.
        if (AppCore.singleUser()) {
            supplierProblemTable.hideColumns("manager", "client");
        } else {
            supplierProblemTable.hideColumns("client");
        }
        supplierProblemTable.setDefaultFixedColumnWidths();
        supplierProblemTable.setHorizontalAlignment("debt_string", HorizontalAlignment.Right);
        supplierProblemTable.setHorizontalAlignment("price_string", HorizontalAlignment.Right);
        supplierProblemTable.setHorizontalAlignment("paid_string", HorizontalAlignment.Right);
        setWidthsAndAlignmentsForCommonColumns(supplierProblemTable);
    }

    private void initNegativeProfitTable() {
        negativeProfitTable.setCurrencyPrecision(0);
        negativeProfitTable.setColumnLabelProvider(TravelerOrderProblemsReportForm.class);
        negativeProfitTable.setDoubleClickAction(action("openTravelerOrder"));
        // The profit column is created first and by hand, because its header carries the main
        // currency name: profit is calculated in the main currency.
        String text = getText("column.profit", Configuration.self().getString("main_currency.name"));
        negativeProfitTable.createColumn("profit", BigDecimal.class, text);
        createColumnsInTable(negativeProfitTable, "price_string", "net_cost_string",
                "order_number", "from", "nights", "manager", "client", "tourists", "countries");
        if (AppCore.singleUser()) {
            negativeProfitTable.hideColumns("manager");
        }
        negativeProfitTable.setHorizontalAlignment("price_string", HorizontalAlignment.Right);
        negativeProfitTable.setHorizontalAlignment("net_cost_string", HorizontalAlignment.Right);
        negativeProfitTable.setDefaultFixedColumnWidths();
        setWidthsAndAlignmentsForCommonColumns(negativeProfitTable);
    }

    /**
     * Each init method calls this after setDefaultFixedColumnWidths, so these widths are applied
     * after the defaults.
     */
    private void setWidthsAndAlignmentsForCommonColumns(MyTable table) {
        table.setFixedWidth("order_number", 100);
        table.setFixedWidth("nights", 50);
        table.setFixedWidth("from", 70);
        table.setFixedWidth("tourists", 50);
        table.setHorizontalAlignment("order_number", HorizontalAlignment.Center);
        table.setHorizontalAlignment("nights", HorizontalAlignment.Center);
        table.setHorizontalAlignment("tourists", HorizontalAlignment.Center);
    }

    @Override
    protected void saveParameters() throws SQLException {
        // The interval is stored per user under two keys, so the next session can restore it.
        UserParams.setParam(ORDER_PROBLEM_REPORT_FROM, interval.getFromDate(), conn());
        UserParams.setParam(ORDER_PROBLEM_REPORT_UNTIL, interval.getUntilDate(), conn());
    }

    @Override
    protected void loadParameters() throws SQLException {
        // Restores the interval saved by saveParameters from the same two keys.
        interval.setDates(
            UserParams.getDate(ORDER_PROBLEM_REPORT_FROM, conn()),
            UserParams.getDate(ORDER_PROBLEM_REPORT_UNTIL, conn())
        );
    }

    @Override
    @Action
    public void run() {
        // updatePane runs only after the query succeeds; on an SQL error the tables stay cleared
        // and the cursor is still restored in finally.
        showWaitCursor();
        try {
            runAgentReport();
            updatePane();
        } catch (SQLException e) {
            showError("error.sql");
            Log.write(e);
        } finally {
            showDefaultCursor();
        }
    }

    private void addMainDataToRow(Row row, SqlSelect select, TravelerOrderProblem problem) throws SQLException {
        String orderNumber = select.getString("НомерЗаявки");
        int orderId = select.getInt("order_id");
        // Orders without a number are shown by their id instead, so the column is never blank.
        if (orderNumber.isEmpty()) {
            orderNumber = String.valueOf(orderId);
        }
        int numTourists = TouristUtils.getNumTourists(
            select.getInt("adults"),
            select.getInt("children"),
            select.getInt("tourists")
        );

        // order_id is stored as an invisible value because openTravelerOrder reads it back to open
        // the order.
        row.setInvisibleValue("problemColor", problem.color);
        row.setInvisibleValue("order_id", orderId);
        row.setValue("order_number", orderNumber);
        row.setValue("from", select.getJavaDate("НачалоТура"));
        // Night count derived by DateUtil.delta0 from the tour end and start dates.
        row.setValue("nights", DateUtil.delta0(select.getJavaDate("КонецТура"), select.getJavaDate("НачалоТура")));
        row.setValue("manager", select.getString("Менеджер"));
        row.setValue("countries", select.getString("Страны"));
        row.setValue("client", select.getString("Клиент"));
        row.setValue("tourists", numTourists);

    }

    private boolean isProfitNegative(BigDecimal profit) {
        // The one-unit margin keeps small rounding losses out: a profit of -0.50 is not flagged,
        // while -2 is, since only values below -1 count.
        return profit.compareTo(BigDecimal.ONE.negate()) < 0;
    }

    private Conditions getConditionsForTravelerOrder() {
        Conditions conditions = new Conditions();
        // The interval is applied to whichever date field the criterion button currently selects.
        conditions.add(dateCriterionButton.getCurrentCriterion().getField(), interval.getFromDate(), interval.getUntilDate());
        // In multi-user mode the query uses the chosen manager, or otherwise any user holding the
        // Manager role.
        if (AppCore.multiUser()) {
            if (manager.isSelected()) {
                conditions.add("manager", manager.getID());
            } else {
                conditions.add("manager.user_roles.role", Role.Manager.id);
            }
        }
        // Cancelled orders are never reported.
        conditions.addNegative("state", TravelerOrderState.Cancelled.id);
        return conditions;
    }

    private void runAgentReport() throws SQLException {
        customerProblemTable.clear();
        supplierProblemTable.clear();
        negativeProfitTable.clear();

        SqlSelect select = new SqlSelect("traveler_order_services", conn());
        // distinct together with the service id yields one row per service. Several rows can
        // belong to one order, which is why order-level problems are deduplicated below.
        select.distinct();
        select.select("id").as("НомерУслуги");
        select.select("traveler_order.id").as("order_id");
        select.select("traveler_order.number").as("НомерЗаявки");
        select.select("traveler_order.countries").as("Страны");
        select.select("traveler_order.manager.name").as("Менеджер");
        select.select("traveler_order.from_date").as("НачалоТура");
        select.select("traveler_order.until_date").as("КонецТура");
        select.select("traveler_order.customer.name").as("Клиент");
        select.select("traveler_order.view_order_ntourists.ntourists").as("tourists");
        select.select("traveler_order.adults").as("adults");
        select.select("traveler_order.children").as("children");
        select.select("supplier.name").as("Поставщик");
        select.select("description").as("Описание");

        Conditions conditions = getConditionsForTravelerOrder();

        // The same order conditions, extended with the traveler_order path, are applied to the
        // order joined from each service. getOrders uses them unextended, so both queries cover
        // the same orders.
        select.addConditions(conditions.extend("traveler_order"));
        select.not("state", ServiceState.CANCELLED);
        // The manager name is the first sort key only when no manager is chosen, so rows group by
        // manager.
        if (manager.isClear()) {
            select.orderBy("traveler_order.manager.name");
        }
        select.orderBy("traveler_order.from_date");
        select.orderBy("traveler_order.until_date");
        select.orderBy("traveler_order");

        // Order ids are collected once so that calculations, payments and costs can be loaded in
        // bulk for all orders. The loop then reads maps instead of querying per row.
        Collection<Integer> orders = getOrders(conditions);
        // Profits come out in the main currency, which matches the label of the profit column.
        TravelerOrderCalculations orderCalculations = new TravelerOrderCalculations(Configuration.getMainCurrencyId(), orders, conn())
            .calculate();
        // Debts are converted at today's rates, not at the tour dates.
        CurrencyExchanger exchanger = CurrencyExchanger.create(DateUtils.javaToday(), conn());
        // Target currency for the numeric debt column, taken from the debt currency combo box.
        Currency currency = Currency.get(debtCurr.getText(), debtCurr.getID());

        // problems already reported per order, so each order-level problem is listed once
        Multimap<Integer, TravelerOrderProblem> problems = HashMultimap.create();
        // Payments and costs are keyed by order id; each service row looks up its order in these
        // maps.
        Map<Integer, Paid> ordersPayments = new PaymentBalanceFinder(orders).getOrderPayments(conn());
        Map<Integer, OrderCompositeCosts> ordersCosts = OrderCostsLoader.getOrderCosts(orders, conn());
        List<Row> client = Lists.newArrayList();
        List<Row> supplier = Lists.newArrayList();
        List<Row> profits = Lists.newArrayList();
        // Each row is one service. Negative profit and client problems belong to the whole order
        // and are added once per order. Supplier problems belong to each service and can produce
        // several rows for one order.
        while (select.next()) {
            int orderId = select.getInt("order_id");
            int serviceId = select.getInt("НомерУслуги");
            int numTourists = TouristUtils.getNumTourists(
                select.getInt("adults"),
                select.getInt("children"),
                select.getInt("tourists")
            );
            // Picks out this service's share of the order's net cost and supplier payments.
            ServiceId serviceSelector = new ServiceId(serviceId);
            BigDecimal profit = orderCalculations.getCalc(orderId).profit;
            OrderCompositeCosts costs = ordersCosts.get(orderId);
            Paid payments = ordersPayments.get(orderId);

            // nullToZero turns missing amounts into a fresh CompositeAmount, so the subtract and
            // toString0 calls below always get an object.
            CompositeAmount orderTotalCost = nullToZero(costs.getOrderTotalCost());
            CompositeAmount orderServiceCost = nullToZero(costs.getServiceNetCost(serviceSelector));
            CompositeAmount supplierPayments = nullToZero(payments.supplier.get(serviceSelector));
            // Client balance is client payments minus the order total cost. For example, a 1000
            // order with 700 paid gives -300, which is reported as a client debt of 300.
            CompositeAmount clientBalance = nullToZero(payments.client.subtract(orderTotalCost));
            // Supplier balance for this service alone: what was paid to the supplier for it minus
            // its net cost.
            CompositeAmount supplierBalance = nullToZero(supplierPayments.subtract(orderServiceCost));

            // The multimap keeps the second service row of the same order from adding another
            // negative-profit row.
            if (isProfitNegative(profit) && !problems.containsEntry(orderId, TravelerOrderProblem.NEGATIVE_PROFIT)) {
                addNegativeProfit(profits, select, numTourists, profit, costs.getOrderNetCost(), orderTotalCost);
                problems.put(orderId, TravelerOrderProblem.NEGATIVE_PROFIT);
            }
            // A negative client balance means the client still owes money.
            if (isClientDebt(clientBalance) && !problems.containsEntry(orderId, TravelerOrderProblem.CLIENT_DEBT)) {
                addClientProblem(client, select, numTourists, clientBalance, orderTotalCost, payments.client,
                    TravelerOrderProblem.CLIENT_DEBT, currency, exchanger);
                problems.put(orderId, TravelerOrderProblem.CLIENT_DEBT);
            }
            // A positive client balance above one unit in any currency means the client paid more
            // than the order costs and has not been refunded.
            if (isNotRefundToClient(clientBalance) && !problems.containsEntry(orderId, TravelerOrderProblem.NOT_REFUND_TO_CLIENT)) {
                addClientProblem(client, select, numTourists, clientBalance, orderTotalCost, payments.client,
                        TravelerOrderProblem.NOT_REFUND_TO_CLIENT, currency, exchanger);
                problems.put(orderId, TravelerOrderProblem.NOT_REFUND_TO_CLIENT);
            }
            // Supplier checks are not deduplicated, because each service can have a different
            // supplier and balance.
            if (isDebtToSupplier(supplierBalance)) {
                addSupplierProblem(supplier, select, numTourists, supplierBalance, orderServiceCost, supplierPayments,
                        TravelerOrderProblem.DEBT_TO_SUPPLIER, currency, exchanger);
            }
            if (isOverpayToSupplier(supplierBalance)) {
                addSupplierProblem(supplier, select, numTourists, supplierBalance, orderServiceCost, supplierPayments,
                        TravelerOrderProblem.OVERPAY_TO_SUPPLIER, currency, exchanger);
            }
        }

        // Rows are collected in lists and added in bulk after the loop finishes.
        customerProblemTable.addRows(client);
        supplierProblemTable.addRows(supplier);
        negativeProfitTable.addRows(profits);
        // Column index 1 is "debt" in both debt tables, because it is created second. Only later
        // columns are ever hidden, so the index still points at it, and its header shows the
        // chosen currency code.
        customerProblemTable.getColumnModel().getColumn(1).setHeaderValue("Долг " + currency.code);
        supplierProblemTable.getColumnModel().getColumn(1).setHeaderValue("Долг " + currency.code);
    }

    /**
     * Returns the amount unchanged, or a new CompositeAmount when it is null.
     */
    private CompositeAmount nullToZero(CompositeAmount amount) {
        CompositeAmount result = amount;
        if (result == null) {
            result = new CompositeAmount();
        }
        return result;
    }

    private void addNegativeProfit(List<Row> rows, SqlSelect select, int numTourists,
            BigDecimal profit, CompositeAmount netCost, CompositeAmount orderCost) throws SQLException {
        // Net cost and order price stay multi-currency strings, while profit is a single number in
        // the main currency.
        Row row = negativeProfitTable.createRow();
        row.setValue("net_cost_string", netCost.toString0());
        row.setValue("profit", profit);
        row.setValue("price_string", orderCost.toString0());
        row.setValue("tourists", numTourists);
        addMainDataToRow(row, select, TravelerOrderProblem.NEGATIVE_PROFIT);
        rows.add(row);
    }

    private void addSupplierProblem(List<Row> rows, SqlSelect select, int numTourists, CompositeAmount balance,
            CompositeAmount supplierServiceCost, CompositeAmount supplierPayments, TravelerOrderProblem problem,
            Currency currency, CurrencyExchanger exchanger) throws SQLException {
        Row row = supplierProblemTable.createRow();
        row.setValue("supplier", select.getString("Поставщик"));
        row.setValue("price_string", supplierServiceCost.toString0());
        row.setValue("paid_string", supplierPayments.toString0());
        // The balance is negated so that money owed shows as a positive debt; an overpaid supplier
        // shows as a negative one.
        row.setValue("debt_string", balance.negate().toString0());
        // Converts the multi-currency debt into the chosen currency at today's rates; if
        // consolidation gives no value, the cell is left empty.
        row.setValue("debt", balance.negate().consolidateTo(currency, exchanger).orElse(null));
        row.setValue("tourists", numTourists);
        addMainDataToRow(row, select, problem);
        rows.add(row);
    }

    private void addClientProblem(List<Row> rows, SqlSelect select, int numTourists, CompositeAmount balance,
            CompositeAmount orderCost, CompositeAmount clientPayments, TravelerOrderProblem problem,
            Currency currency, CurrencyExchanger exchanger) throws SQLException {
        Row row = customerProblemTable.createRow();
        row.setValue("paid_string", clientPayments.toString0());
        row.setValue("debt_string", balance.negate().toString0());
        row.setValue("debt", balance.negate().consolidateTo(currency, exchanger).orElse(null));
        row.setValue("price_string", orderCost.toString0());
        row.setValue("tourists", numTourists);
        addMainDataToRow(row, select, problem);
        rows.add(row);
    }

    /**
     * True if any currency in the balance is above one. The threshold ignores rounding leftovers.
     */
    private boolean isNotRefundToClient(CompositeAmount amount) {
        return hasAmountMoreThanOne(amount);
    }

    /**
     * The debt check is done by Paid's shared helper; the same helper is used for supplier debt.
     */
    private boolean isClientDebt(CompositeAmount amount) {
        return Paid.hasAmountLessThanMinusOne(amount);
    }

    private boolean isOverpayToSupplier(CompositeAmount amount) {
        return hasAmountMoreThanOne(amount);
    }

    private boolean isDebtToSupplier(CompositeAmount amount) {
        return Paid.hasAmountLessThanMinusOne(amount);
    }

    /**
     * Returns the ids of all orders that match the report conditions; they are used for the bulk
     * loads in runAgentReport.
     */
    private Collection<Integer> getOrders(Conditions conditions) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order", conn());
        select.select("id");
        select.addConditions(conditions);
        return select.getIntList("id");
    }

    /**
     * Rebuilds the tabs from scratch. Tab indexes are assigned only to non-empty tables, in a
     * fixed order: customer, supplier, negative profit.
     */
    private void updatePane() {
        pane.removeAll();
        int customerProblemRowCount = customerProblemTable.getRowCount();
        int supplierProblemRowCount = supplierProblemTable.getRowCount();
        int negativeProfitRowCount = negativeProfitTable.getRowCount();
        // The map is cleared together with the tabs so it never points at a tab that no longer
        // exists.
        tabIndexToTable.clear();
        int tabIndex = 0;
        // Example: with no customer problems but some supplier and profit problems, the supplier
        // table gets tab 0 and the profit table gets tab 1.
        if (customerProblemRowCount > 0) {
            pane.addTab(getText("label.customerProblems", customerProblemRowCount), createGap(customerProblemTable));
            tabIndexToTable.put(tabIndex++, customerProblemTable);
        }
        if (supplierProblemRowCount > 0) {
            pane.addTab(getText("label.supplierProblems", supplierProblemRowCount), createGap(supplierProblemTable));
            tabIndexToTable.put(tabIndex++, supplierProblemTable);
        }
        if (negativeProfitRowCount > 0) {
            pane.addTab(getText("label.negativeProfit", negativeProfitRowCount), createGap(negativeProfitTable));
            tabIndexToTable.put(tabIndex++, negativeProfitTable);
        }
        // With no tabs added, a message is shown instead of an empty pane.
        if (tabIndex == 0) {
            messenger.showMessage("message.noProblem");
        }
    }

    @Action
    public void openTravelerOrder() {
        // The selected tab index is turned back into its table through tabIndexToTable.
        MyTable<Row> table = tabIndexToTable.get(pane.getSelectedIndex());
        Row row = table.getSelectedItem();
        // A double-click with no selected row does nothing.
        if (row == null) {
            return;
        }
        // Opens the order form using the order id stored as an invisible value in
        // addMainDataToRow.
        FormManager.self().openDocumentForm("traveler_order", row.getInvisibleInt("order_id"), this, conn());
    }

    @Override
    @Action
    public void print() {
        // If nothing has been run yet, run the report first. If it still finds nothing, there is
        // nothing to print.
        if (allTablesAreEmpty()) {
            run();
        }
        if (allTablesAreEmpty()) {
            return;
        }

        showWaitCursor();
        try {
            List<BasicDatasource> datasources = Lists.newArrayList();
            // Maps each output sheet position to the fixed template sheet of its table (0
            // customer, 1 supplier, 2 negative profit). Linked maps keep the sheet order. Example:
            // with the customer table empty, this gives {0→1, 1→2}.
            Map<Integer, Integer> corr = Maps.newLinkedHashMap();
            Map<Integer, String> sheetNames = Maps.newLinkedHashMap();
            int sheetIndex = 0;
            if (customerProblemTable.getRowCount() > 0) {
                datasources.add(createDatasource(customerProblemTable));
                // The sheet counter grows only for non-empty tables, so it stays in step with the
                // datasource list.
                corr.put(sheetIndex, 0);
                sheetNames.put(sheetIndex++, getText("sheet.customerProblem"));
            }
            if (supplierProblemTable.getRowCount() > 0) {
                datasources.add(createDatasource(supplierProblemTable));
                corr.put(sheetIndex, 1);
                sheetNames.put(sheetIndex++, getText("sheet.supplierProblem"));
            }
            if (negativeProfitTable.getRowCount() > 0) {
                datasources.add(createDatasource(negativeProfitTable));
                corr.put(sheetIndex, 2);
                sheetNames.put(sheetIndex++, getText("sheet.negativeProfit"));
            }
            // The sheet mapping and sheet names go to the Excel builder as named parameters.
            Map<String, Object> params = Maps.newHashMap();
            params.put("template_correspondence", corr);
            params.put("sheet_names", sheetNames);
            ExcelReportBuilder builder = new ExcelReportBuilder(
                    TEMPLATE,
                    OutputFormat.EXCEL,
                    new DatasourceList(datasources),
                    conn(),
                    params

            );
            builder.setDecimalFormat(0, true);
            // Writes to the output folder configured for reports, if one is configured.
            Optional<File> outputDir = DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Reports, conn());
            builder.buildAndShow(outputDir);
        } catch (SQLException | IOException e) {
            // Export errors are only logged; no message is shown to the user.
            Log.write(e);
        } finally {
            showDefaultCursor();
        }
    }

    private boolean allTablesAreEmpty() {
        // Used by print to decide whether to run the report first and whether to stop.
        return customerProblemTable.isEmpty() && supplierProblemTable.isEmpty() && negativeProfitTable.isEmpty();
    }

    /**
     * Wraps a table's rows as the "Заявки" sub-datasource and adds the period text and the debt
     * currency name as header values.
     */
    private BasicDatasource createDatasource(MyTable<Row> table) {
        MyTableDatasource tableDatasource = new MyTableDatasource<>(table);
        // Lets the template use its own field names for the table columns.
        tableDatasource.setColumnNameMapper(columnNameMapper);
        BasicDatasource baseDatasource = new BasicDatasource();
        // Every table's datasource gets the same header values, so each sheet shows the same
        // period and currency.
        baseDatasource.setSub("Заявки", tableDatasource);
        baseDatasource.setValue("Период", DateFormat.formatDatePeriod(interval.getFromDate(), interval.getUntilDate()));
        baseDatasource.setValue("Вал", debtCurr.getText());

        return baseDatasource;
    }

    /**
     * True as soon as any single currency in the amount is above one. Example: amounts of 0.5 and
     * 3 return true on the second currency. An amount with no currencies returns false.
     */
    private boolean hasAmountMoreThanOne(CompositeAmount amount) {
        boolean hasMoreThanOne = false;
        for (Currency currency : amount.currencies()) {
            // The break stops the loop after the first hit.
            hasMoreThanOne |= amount.amount(currency).compareTo(BigDecimal.ONE) > 0;
            if (hasMoreThanOne) {
                break;
            }
        }
        return hasMoreThanOne;
    }

    /**
     * Order commission filter options, with labels from this form's resources; toString returns
     * the label so the combo box displays it.
     */
    private static enum OrderCommissionType {
        ALL_ORDERS(getText("label.allOrders")),
        EXCLUDE_ORDERS_WITH_COMMISSION_EQUALS_DEBT(getText("label.excludeOrdersWithCommissionEqualsDebt")),
        INCLUDE_ONLY_ORDERS_WITH_COMMISSION_EQUALS_DEBT(getText("label.includeOnlyOrdersWithCommissionEqualsDebt"));

        /**
         * Display text loaded from resources when the constant is created.
         */
        public final String label;

        private OrderCommissionType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Looks up text in the outer form's resources, so the enum uses the same bundle as the
         * form.
         */
        private static String getText(String key) {
            return Resources.getText(key, TravelerOrderProblemsReportForm.class);
        }
    }
}
