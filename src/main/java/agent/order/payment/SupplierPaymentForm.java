/*
 * Runs a Swing form that records a payment to a supplier, or a refund from one, for a single
 * service of an order. init reads the net costs, service info, optional internal exchange rates
 * and a lock flag from the form context. It then loads the matching ledger rows from reg_accounts,
 * sums them per currency into paid, and derives debt as cost minus paid. The input widgets are
 * shared with AmountCalculations. The proceed button builds a prefilled cash or cashless document,
 * opens it in its own form and closes this one. build reads netCost and debt, so init has to run
 * first.
 */
package agent.order.payment;

import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.TextField;
import beans.label.CurrencyLabel;

import bl.BL;
import bl.Configuration;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import common.base.Currency;
import common.base.date.DateUtils;
import common.base.util.Locales;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.swing.component.SolidLineSeparator;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.util.Reduces;

import core.forms.Form;

import document.model.Document;

import filter.model.ValueFilter;

import financial.PaymentForm;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import order.CompositeAmount;

import schema.SchemaUtils;

import util.Curr;
import util.Errors;
import util.Log;

public class SupplierPaymentForm extends Form implements FormListener {
    /**
     * Shows only the payments that are not cancelled. cancelledTable stays null until
     * updatePaymentTables first finds a cancelled payment and creates it for a second tab.
     */
    private MyTable<Payment> paymentTable = MyTable.create();
    private MyTable<Payment> cancelledTable;
    /**
     * Holds every payment fetched by updatePayments, both active and cancelled; the two tables are
     * filtered views of it.
     */
    private List<Payment> payments = Lists.newArrayList();
    CurrencyLabel amountCalculated = CurrencyLabel.create("amount_calculated");
    CurrencyField amount = CurrencyField.create("amount");
    DBComboBox curr = Curr.setCurrencyComboboxWidth(new DBComboBox());
    DBComboBox equivCurr = Curr.setCurrencyComboboxWidth(new DBComboBox());
    CurrencyField equiv = CurrencyField.create("equiv");
    CurrencyField rate = CurrencyField.create("rate");
    CurrencyLabel equivCalculated = CurrencyLabel.create("equiv_calculated");
    TextField description = TextField.create();
    JRadioButton equivRadio = new JRadioButton();
    JRadioButton amountRadio = new JRadioButton();
    JRadioButton cashRadio = new JRadioButton(getText("radio.cash"));
    JRadioButton cashlessRadio = new JRadioButton(getText("radio.cashless"));
    /**
     * Receives the same amount, equivalent, rate and radio widgets that the form lays out; init
     * later passes it the connection and the internal rates.
     */
    AmountCalculations calc = new AmountCalculations(amount, amountCalculated, curr, equiv, equivCalculated,
            equivCurr, rate, amountRadio, equivRadio);
    private Currency nationalCurrency = Configuration.getNationalCurrency();
    private CompositeAmount netCost = new CompositeAmount();
    /**
     * Sums equivAmount per equivCurr over every fetched payment; updatePayments replaces it with a
     * new object on each reload.
     */
    private CompositeAmount paid;
    /**
     * Holds, per currency in currencies, netCost minus paid. A positive value is shown in red, and
     * a negative one switches on refund mode when clicked.
     */
    private CompositeAmount debt;
    /**
     * Is the insertion-ordered union of cost currencies and payment equivalent currencies. It
     * fixes the column order of the cost panel and the set of currencies that calcDebt covers.
     */
    private Set<Currency> currencies = Sets.newLinkedHashSet();
    /**
     * Remains 0 when build did not add the cost panel, and updateCostPanel treats 0 as "no panel
     * to replace".
     */
    private int costPanelRow;
    private FormBuilder form;
    private ServiceInfo serviceInfo;
    private JLabel amountLabel = createLabel("label.amount");
    private JLabel equivLabel = createLabel("label.equiv");
    JToggleButton refundToggle = new JToggleButton(getText("toggle.refund"));
    JButton proceedButton = new JButton();
    final Action openRefundFinancialDocumentAction = action("openRefundFinancialDocument");
    private final Action openFinancialDocumentAction = action("openFinancialDocument");
    JideTabbedPane paymentTabPane = new JideTabbedPane();
    /**
     * Stays empty unless the context supplies "internal_exchange_rates"; either way it is handed
     * to calc.init.
     */
    private Map<Integer, BigDecimal> internalExchangeRates = Collections.emptyMap();
    /**
     * Comes from the context and disables the proceed button whenever it is true.
     */
    private boolean locked;
    Predicate<Payment> cancelledPaymentPredicate = payment -> payment.cancelled;

    @Override
    public int getMinWidth() {
        return 660;
    }

    @Override
    protected JPanel build() {
        // Lays out the columns as radio, label, input with its currency combo, then a rate label
        // and field, then a growing filler.
        FormBuilder builder = new FormBuilder("pref, 2px, $label, $lcgap, pref, 5px, pref, 50px, $label, $lcgap, pref,"
                + "$lcgap, fill:0px:grow");
        builder.usePreciseLayout();
        builder.panel(paymentTabPane);
        // If netCost is non-zero, debt is never evaluated. Otherwise debt must already be set by
        // calcDebt, which init reaches through updatePayments.
        if (!netCost.isZero() || !debt.isZero()) {
            // Remembers the row so that updateCostPanel can later swap in a rebuilt panel at the
            // same place.
            costPanelRow = builder.getCurrentRealRow();
            builder.panel(createCostPanel());
        }
        builder.separator(getText("separator.payment"));
        builder.gapRow();
        builder.field(amountRadio);
        builder.field(equivRadio);
        builder.nextColumn();
        builder.field(amountLabel);
        builder.field(equivLabel);
        builder.nextColumn();
        // Puts each editable field in one cell with its calculated label; radioSwitched keeps
        // exactly one of each pair visible.
        builder.field(FormBuilder.combine(amount, amountCalculated), curr);
        builder.field(FormBuilder.combine(equiv, equivCalculated), equivCurr);
        builder.nextFieldColumn();
        builder.field(createLabel("label.rate"), rate);
        builder.panel(messenger.getLabel("amount"));
        builder.separator();
        builder.nextColumn();
        builder.field(createLabel("label.description"), description.setMyLocale(Locales.national), 5);
        builder.complexFieldSpan(createLabel("label.paymentForm"), 4, cashRadio, cashlessRadio);
        builder.separator();
        builder.compositePanel(FormBuilder.GLUE, FormBuilder.UNRELATED_GAP, proceedButton, createCloseButton());
        // Keeps the builder so that updateCostPanel can remove and re-add components after the
        // panel has been built.
        form = builder;
        return builder.getPanel();
    }

    /**
     * Builds the cost summary. It has cost and paid rows with one amount/code column pair per
     * currency, a separator, a debt row of clickable amounts and the refund toggle. The separator
     * spans currencies.size() * 2 + 1 columns: the label column plus two columns per currency, so
     * two currencies give a span of 5.
     */
    private Component createCostPanel() {
        FormBuilder builder = new FormBuilder("left:pref" + costColumns(currencies.size()) + ", 30px, pref");
        builder.field(createLabel("label.cost"));
        builder.field(createLabel("label.paid"));
        builder.nextColumn();
        for (Currency currency : currencies) {
            builder.field(new JLabel(netCost.formattedAmount(currency)), new JLabel(currency.code));
            builder.field(new JLabel(paid.formattedAmount(currency)), new JLabel(currency.code));
            builder.nextFieldColumn();
        }
        builder.skipRows(2);
        builder.firstColumn();
        // Задаём нестандартный интервал между строками.
        builder.setRowGap("6px");
        builder.field(new SolidLineSeparator(Colors.GRAY), currencies.size() * 2 + 1);
        builder.setRowGap("6px");
        builder.field(createLabel("label.debt"));
        builder.nextColumn();
        for (Currency currency : currencies) {
            // Each debt amount is a hyperlink-style button; clicking it copies that currency's
            // debt into the payment input through insertPayment.
            JideButton button = new JideButton(debt.formattedAmount(currency));
            button.setButtonStyle(JideButton.HYPERLINK_STYLE);
            button.setAlwaysShowHyperlink(false);
            button.addActionListener(event -> insertPayment(currency));
            JLabel label = new JLabel(currency.code);
            // Only a positive debt, meaning money still owed, is highlighted in red; zero and
            // negative debts keep the default colour.
            if (debt.amount(currency).compareTo(BigDecimal.ZERO) > 0) {
                button.setForeground(Colors.RED);
                label.setForeground(Colors.RED);
            }
            builder.field(button, label);
            builder.nextFieldColumn();
        }
        builder.nextRow();
        // Places the refund toggle on its own row below the debt line; its listener from
        // initRefundToggle switches the form into refund mode.
        builder.field(refundToggle);
        return builder.getPanel();
    }

    @Override
    public void formOpened() {
        // Sets the focus order first and then focuses whichever input the selected radio makes
        // editable.
        updateFocusSequence();
        switchFocus();
    }

    @Override
    protected void init() {
        fetchParentParams();
        initPaymentTabs();
        initPaymentTable(paymentTable);
        updatePayments();
        initCurrencies();
        initRadio();
        initRefundToggle();
        initPaymentForms();
        setupCurrencies();
        calc.init(conn(), internalExchangeRates);
        guessBetterRadioSwitch();
        updateProcedure();
    }

    private void initPaymentTabs() {
        paymentTabPane.setTabShape(9);
        paymentTabPane.addTab(getText("tab.payments"), paymentTable.getScrollPane());
    }

    private void updateProcedure() {
        // Swing's setAction also copies the action's enabled state onto the button, so the lock
        // flag is applied again afterwards.
        Action action = isRefund() ? openRefundFinancialDocumentAction : openFinancialDocumentAction;
        proceedButton.setAction(action);
        proceedButton.setEnabled(!locked);
    }

    /**
     * Cash is preselected. The listener acts only on SELECTED, because each switch also fires a
     * DESELECTED event for the other radio.
     */
    private void initPaymentForms() {
        Swing.createButtonGroup(cashRadio, cashlessRadio);
        cashRadio.setSelected(true);
        ItemListener listener = event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                updateProcedure();
            }
        };
        cashRadio.addItemListener(listener);
        cashlessRadio.addItemListener(listener);
    }

    /**
     * A negative debt means the supplier was overpaid, so refund mode is turned on before the
     * amount is inserted. For example, a cost of 100 with 120 paid gives -20: the toggle is
     * selected and calc.insertPayment receives -20 with that currency.
     */
    private void insertPayment(Currency currency) {
        BigDecimal decimal = debt.amount(currency);
        if (decimal.compareTo(BigDecimal.ZERO) < 0) {
            refundToggle.setSelected(true);
        }
        calc.insertPayment(decimal, currency);
    }

    /**
     * Adds four columns per currency: a gap, a right-aligned amount, a gap and a left-aligned
     * code. For count 2 this yields ", 25px, right:pref, 3px, left:pref, 25px, right:pref, 3px,
     * left:pref", and for 0 it yields an empty string.
     */
    private String costColumns(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(", 25px, right:pref, 3px, left:pref");
        }
        return builder.toString();
    }

    private void initCurrencies() {
        ValueFilter currFilter = getCurrFilter();
        curr.load("currencies", conn(), currFilter);
        equivCurr.load("currencies", conn(), currFilter);
    }

    /**
     * Возвращает фильтр по {@code netCost.currencies()} с добавлением
     * {@code nationalCurrency}. Если стоимость нулевая, возвращается фильтр по id 0 с флагом {@code true}.
     */
    private ValueFilter getCurrFilter() {
        if (netCost.isZero()) {
            return new ValueFilter("id", 0, true);
        }
        // The national currency is always added, so it stays selectable even when no cost is in
        // it.
        Set set = Sets.newHashSet(nationalCurrency.getId());
        for (Currency currency : netCost.currencies()) {
            set.add(currency.getId());
        }
        return new ValueFilter("id", set);
    }

    /**
     * Both radios share one listener, so a switch calls radioSwitched twice. It reads only the
     * current selection, so the repeat gives the same result. Clicking either label selects its
     * radio.
     */
    private void initRadio() {
        Swing.createButtonGroup(equivRadio, amountRadio);
        ItemListener listener = event -> radioSwitched();
        equivRadio.addItemListener(listener);
        amountRadio.addItemListener(listener);
        amountLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                amountRadio.setSelected(true);
            }
        });
        equivLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                equivRadio.setSelected(true);
            }
        });
    }

    /**
     * In amount mode the amount is typed and the equivalent is shown as a calculated label;
     * equivalent mode is the mirror image.
     */
    private void radioSwitched() {
        boolean selected = amountRadio.isSelected();
        amount.setVisible(selected);
        amountCalculated.setVisible(!selected);
        equiv.setVisible(!selected);
        equivCalculated.setVisible(selected);
        switchFocus();
        updateFocusSequence();
    }

    private void updateFocusSequence() {
        // Tabbing goes from whichever input is editable straight to the rate field.
        setFocusTraversalSequence(amountRadio.isSelected() ? amount : equiv, rate);
    }

    private void switchFocus() {
        if (amountRadio.isSelected()) {
            amount.requestFocusInWindow();
        } else {
            equiv.requestFocusInWindow();
        }
    }

    private void guessBetterRadioSwitch() {
        // Equivalent mode is chosen only when something is already paid and the cost spans more
        // than one currency; otherwise amount mode is chosen. For example, costs in two currencies
        // with a non-zero paid total select equivRadio.
        if (paid.isZero() || !(netCost.currencies().size() > 1)) {
            amountRadio.setSelected(true);
        } else {
            equivRadio.setSelected(true);
        }
    }

    private void setupCurrencies() {
        // The payment currency always starts as the national currency.
        curr.setID(nationalCurrency.getId());
        Set set = Sets.newHashSet(netCost.currencies());
        // When the cost includes the national currency, or there are no cost currencies, the
        // equivalent is national too and the rate is 1. Otherwise the first cost currency becomes
        // the equivalent and the rate is left for the user.
        if (set.contains(nationalCurrency) || netCost.currencies().isEmpty()) {
            equivCurr.setID(nationalCurrency.getId());
            rate.setValue(BigDecimal.ONE);
        } else if (set.size() > 0) {
            Currency currency = netCost.currencies().iterator().next();
            equivCurr.setID(currency.getId());
        }
    }

    private void fetchParentParams() {
        // Expects "net_costs" as a collection of Cost. Repeated currencies are merged in the set,
        // while netCost.add receives every amount.
        for (Cost cost : (Collection<Cost>) formContext.getParam("net_costs")) {
            currencies.add(cost.curr);
            netCost.add(cost.cost, cost.curr);
        }
        serviceInfo = (ServiceInfo) formContext.getParam("service_info");
        if (formContext.containsParam("internal_exchange_rates")) {
            internalExchangeRates = (Map) formContext.getParam("internal_exchange_rates");
        }
        // Also disables the button here; updateProcedure reapplies the same flag at the end of
        // init.
        locked = formContext.getBooleanParam("locked");
        proceedButton.setEnabled(!locked);
    }

    private String getFinancialDocumentName() {
        // Returns "rko" for a cash payment and "settlement_account_off" for a cashless one.
        return cashRadio.isSelected() ? "rko" : "settlement_account_off";
    }

    private EquivAmount getAmount() {
        // For each side, takes the typed field when that side is editable and the calculated label
        // otherwise; currencies come from the combo text and ID.
        return new EquivAmount(amountRadio.isSelected() ? amount.getValue() : amountCalculated.getValue(),
                Currency.get(curr.getText(), curr.getID()),
                amountRadio.isSelected() ? equivCalculated.getValue() : equiv.getValue(),
                Currency.get(equivCurr.getText(), equivCurr.getID()));
    }

    /**
     * Configures both the active and the cancelled table. Column names map straight to Payment
     * fields, cancelled rows are greyed, and a double-click opens the row's document.
     */
    private void initPaymentTable(MyTable<Payment> table) {
        table.setRowSelectionAllowed(false);
        table.setColumnLabelProvider(SupplierPaymentForm.class);
        table.createColumn("date", Date.class);
        table.createColumn("description", String.class);
        table.createColumn("amount", BigDecimal.class);
        table.createColumn("curr", Currency.class);
        table.createColumn("equiv_amount", BigDecimal.class);
        table.createColumn("equiv_curr", Currency.class);
        table.setDefaultFixedColumnWidths();
        table.setFixedWidth("amount", 80);
        table.setFixedWidth("curr", 40);
        table.setFixedWidth("equiv_amount", 80);
        table.setFixedWidth("equiv_curr", 40);
        table.setColumnValueAdapter((payment, columnName) -> {
            if ("date".equals(columnName)) {
                return payment.date;
            } else if ("description".equals(columnName)) {
                return payment.description;
            } else if ("amount".equals(columnName)) {
                return payment.amount;
            } else if ("curr".equals(columnName)) {
                return payment.curr;
            } else if ("equiv_amount".equals(columnName)) {
                return payment.equivAmount;
            } else if ("equiv_curr".equals(columnName)) {
                return payment.equivCurr;
            } else {
                return null;
            }
        });
        table.setCellRendererHandler((component, payment, rowIndex, columnIndex, selected) -> {
            if (payment.cancelled) {
                component.setForeground(Colors.GRAY);
            }
        });
        table.setDoubleClickAction(action("openPaymentDocument"));
    }

    /**
     * Reloads from the database and rebuilds paid and the tables. On an SQLException, paid keeps
     * what was summed before the failure, the tables are not refreshed, and debt is still
     * recomputed from that partial total.
     */
    private void updatePayments() {
        payments.clear();
        paid = new CompositeAmount();
        try {
            for (Payment payment : fetchPaid()) {
                payments.add(payment);
                // Adds a payment's equivalent currency to currencies even when there is no cost in
                // it, so it gets its own cost panel column and debt entry.
                currencies.add(payment.equivCurr);
                paid.add(payment.equivAmount, payment.equivCurr);
            }
            updatePaymentTables();
        } catch (SQLException e) {
            Log.write(e);
            Errors.loading(e, paymentTable);
        }
        calcDebt();
    }

    private void calcDebt() {
        // Builds a fresh debt from netCost and paid for every currency seen. For example, a cost
        // of 100 USD with 30 USD paid gives 70 USD.
        debt = new CompositeAmount();
        for (Currency currency : currencies) {
            BigDecimal decimal = netCost.amount(currency).subtract(paid.amount(currency));
            debt.add(decimal, currency);
        }
    }

    @org.jdesktop.application.Action
    public void openPaymentDocument() {
        // Tab 0 holds active payments and tab 1 the cancelled ones; tab 1 exists only once
        // cancelledTable has been created. With no selected row nothing is opened.
        Payment payment = paymentTabPane.getSelectedIndex() == 0
                ? paymentTable.getSelectedItem()
                : cancelledTable.getSelectedItem();
        if (payment == null) {
            return;
        }
        FormContext context = new FormContext(this, conn()).linkToParent();
        FormManager.self().openForm(payment.documentName, payment.documentId, context);
    }

    /**
     * Replaces the panel in column 1, spanning all columns, with one built from the current
     * netCost, paid and debt. If build skipped the panel, it is not added here either.
     */
    private void updateCostPanel() {
        if (costPanelRow == 0) {
            return;
        }
        form.removeComponents(costPanelRow, 1);
        form.addComponent(costPanelRow, 1, form.getColumnCount(), createCostPanel());
        form.repaint();
    }

    @org.jdesktop.application.Action
    public void openFinancialDocument() {
        if (!checkAmount()) {
            return;
        }
        EquivAmount amount = getAmount();
        showWaitCursor();
        try {
            Document document = new Document(getFinancialDocumentName());
            document.setValue("author", BL.self().getUser());
            document.setValue("input_datetime", DateUtils.now());
            document.setValue("date", DateUtils.javaToday());
            document.setValue("recipient", serviceInfo.supplier);
            document.setValue("recipient_type", 0);
            document.setValue("legal_entity", serviceInfo.legalEntity);
            document.setValue("analytics", serviceInfo.order);
            document.setValue("analytics2", serviceInfo.service);
            document.setValue("payment_form", getPaymentForm());
            document.setValue("amount", amount.amount);
            document.setValue("curr", amount.curr);
            document.setValue("equiv_amount", amount.equiv);
            document.setValue("equiv_curr", amount.equivCurr);
            document.setValue("description", description.getText());
            FormContext context = new FormContext(this, conn(), document);
            FormManager.self().openFormWithDocument(document.getName(), context);
        } finally {
            showDefaultCursor();
        }
        close();
    }

    /**
     * A differing currency pair with a null or zero rate takes priority over a missing amount, and
     * the messages are refund-specific in refund mode. For example, USD against EUR with rate 0
     * gives "error.setAmountAndRate" and focuses the amount if it is empty, otherwise the rate.
     */
    private boolean checkAmount() {
        String message = "";
        boolean amountMissing = (amountRadio.isSelected() ? amount.getValue() : equiv.getValue()) == null;
        // Compares the IDs of the two selected currencies; when they are the same currency no rate
        // is required.
        boolean currenciesDiffer = curr.getID() != equivCurr.getID();
        boolean rateMissing = rate.getValue() == null || BigDecimal.ZERO.compareTo(rate.getValue()) == 0;
        if (currenciesDiffer && rateMissing) {
            message = getText(isRefund() ? "error.setRefundAndRate" : "error.setAmountAndRate");
        } else if (amountMissing) {
            message = getText(isRefund() ? "error.setRefund" : "error.setAmount");
        }
        boolean noError = "".equals(message);
        if (!noError) {
            messenger.showErrorText(message, "amount");
            if (amountRadio.isSelected() && amount.getValue() == null) {
                amount.requestFocus();
            } else if (!amountRadio.isSelected() && equiv.getValue() == null) {
                equiv.requestFocus();
            } else {
                rate.requestFocus();
            }
        }
        return noError;
    }

    /**
     * Selects the ledger rows tied to this order and service, with both analytics types resolved
     * through schema offsets, ordered by date. The integer document_type is mapped to the
     * referenced object name, which picks where the description comes from.
     */
    private Collection<Payment> fetchPaid() throws SQLException {
        List list = Lists.newArrayList();
        SqlSelect select = new SqlSelect("reg_accounts", conn());
        select.select("date");
        select.select("document");
        select.select("document_type");
        select.select("document:rko.description");
        select.select("document:pko.description");
        select.select("document:settlement_account_off.description");
        select.select("document:settlement_account_on.description");
        select.select("document:bank_account_transaction.document_number");
        select.select("document:bank_account_transaction.document_date");
        select.select("amount");
        select.select("curr");
        select.select("curr.name");
        select.select("equiv_amount");
        select.select("equiv_curr");
        select.select("equiv_curr.name");
        select.condition("analytics", serviceInfo.order);
        select.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics",
                "traveler_order"));
        select.condition("analytics2", serviceInfo.service);
        select.condition("analytics2_type", SchemaUtils.getOffset("reg_accounts", "analytics2",
                "traveler_order_services"));
        select.orderBy("date");
        FieldSchema field = DataSchema.get("reg_accounts").getField("document");
        while (select.next()) {
            String refObjectName = field.getRefObjectName(select.getInt("document_type"));
            String description;
            // Bank transactions have no description column, so one is built from the transaction
            // number and date; today's date is used when the date is absent.
            if ("bank_account_transaction".equals(refObjectName)) {
                description = "П/п № "
                        + select.getString("document:bank_account_transaction.document_number")
                        + " от "
                        + DateUtils.format(select.getLocalDate("document:bank_account_transaction.document_date")
                        .orElseGet(DateUtils::today));
            } else {
                description = select.getString("document:" + refObjectName + ".description");
            }
            // A blank description is replaced by a localized default per document type: paid for
            // rko and cashless outgoing documents, refunded for pko and settlement_account_on.
            if ("".equals(description.trim())) {
                if ("rko".equals(refObjectName)) {
                    description = getText("description.paidCash");
                } else if ("settlement_account_off".equals(refObjectName)
                        || "bank_account_transaction".equals(refObjectName)) {
                    description = getText("description.paidCashless");
                } else if ("pko".equals(refObjectName)) {
                    description = getText("description.refundedCash");
                } else if ("settlement_account_on".equals(refObjectName)) {
                    description = getText("description.refundedCashless");
                }
            }
            list.add(new Payment(select.getJavaDate("date"), description,
                    select.getCurrency("amount"),
                    Currency.get(select.getString("curr.name"), select.getInt("curr")),
                    select.getCurrency("equiv_amount"),
                    Currency.get(select.getString("equiv_curr.name"),
                            select.getInt("equiv_curr")),
                    field.getRefObjectName(select.getInt("document_type")),
                    select.getInt("document")));
        }
        return list;
    }

    @Override
    public void close() {
        super.close();
        FormManager.self().fireFormClosed(
                new FormClosedEvent("supplier_payments", FormMode.FORM, 0, null, formContext));
    }

    /**
     * Tab 0 shows a count only when there are active payments. The cancelled tab is created on the
     * first cancelled payment; once added it stays and is refilled and retitled on each reload
     * that finds cancelled payments.
     */
    private void updatePaymentTables() {
        int activePaymentCount = getActivePaymentCount();
        int cancelledPaymentCount = getCancelledPaymentCount();
        fillPaymentTable(paymentTable, Predicates.not(cancelledPaymentPredicate));
        String title = activePaymentCount == 0
                ? getText("tab.payments")
                : getText("tab.paymentsWithNumber", activePaymentCount);
        paymentTabPane.setTitleAt(0, title);
        if (cancelledPaymentCount > 0) {
            String text = getText("tab.cancelledWithNumber", cancelledPaymentCount);
            if (paymentTabPane.getTabCount() == 1) {
                cancelledTable = MyTable.create();
                initPaymentTable(cancelledTable);
                paymentTabPane.add(text, cancelledTable.getScrollPane());
            }
            fillPaymentTable(cancelledTable, cancelledPaymentPredicate);
            paymentTabPane.setTitleAt(1, text);
        }
    }

    private void fillPaymentTable(MyTable<Payment> table, Predicate<Payment> predicate) {
        table.clear();
        // Rows keep the fetch order, which is by date, so selectLastRow selects the most recent
        // one.
        table.addRows(Collections2.filter(payments, predicate));
        table.selectLastRow();
    }

    private int getCancelledPaymentCount() {
        return Reduces.count(payments, cancelledPaymentPredicate);
    }

    private int getActivePaymentCount() {
        return Reduces.count(payments, Predicates.not(cancelledPaymentPredicate));
    }

    @Override
    public void formClosed(FormClosedEvent event) {
        if (interestedObjects.contains(event.getObjectName())) {
            updatePayments();
            updateCostPanel();
        }
    }

    private static final Set<String> interestedObjects = ImmutableSet.of("pko", "rko",
            "settlement_account_on", "settlement_account_off");

    private boolean isRefund() {
        return refundToggle.isSelected();
    }

    /**
     * Relabels the amount field, switches the proceed action between payment and refund, and
     * focuses the amount when entering refund mode.
     */
    private void setRefundMode(boolean refund) {
        amountLabel.setText(getText(refund ? "label.refundAmount" : "label.amount"));
        updateProcedure();
        if (refund) {
            amount.requestFocusInWindow();
        }
    }

    private void initRefundToggle() {
        Swing.clipMinMargin(refundToggle, amount);
        refundToggle.addItemListener(event -> setRefundMode(refundToggle.isSelected()));
    }

    @org.jdesktop.application.Action
    public void openRefundFinancialDocument() {
        if (!checkAmount()) {
            return;
        }
        EquivAmount amount = getAmount();
        showWaitCursor();
        try {
            Document document = new Document(getRefundFinancialDocumentName());
            document.setValue("author", BL.self().getUser());
            document.setValue("input_datetime", DateUtils.now());
            document.setValue("date", DateUtils.javaToday());
            document.setValue("payer", serviceInfo.supplier);
            document.setValue("payer_type", 0);
            document.setValue("legal_entity", serviceInfo.legalEntity);
            document.setValue("analytics", serviceInfo.order);
            document.setValue("analytics2", serviceInfo.service);
            document.setValue("payment_form", getPaymentForm());
            document.setValue("amount", amount.amount);
            document.setValue("curr", amount.curr);
            document.setValue("equiv_amount", amount.equiv);
            document.setValue("equiv_curr", amount.equivCurr);
            document.setValue("description", description.getText());
            FormContext context = new FormContext(this, conn(), document);
            FormManager.self().openFormWithDocument(document.getName(), context);
        } finally {
            showDefaultCursor();
        }
        close();
    }

    private String getRefundFinancialDocumentName() {
        return cashRadio.isSelected() ? "pko" : "settlement_account_on";
    }

    private PaymentForm getPaymentForm() {
        // Returns Cash for the cash radio and BankTransfer for cashless, and is written into both
        // payment and refund documents.
        return cashRadio.isSelected() ? PaymentForm.Cash : PaymentForm.BankTransfer;
    }

}
