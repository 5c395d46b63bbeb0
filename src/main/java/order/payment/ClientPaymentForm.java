/*
 * Lets a user record a client payment or refund against one order, shows what has been paid, and
 * offers invoices and cashless refunds. init reads the order, its costs, exchange rates and lock
 * flag from the form context. It then loads the order's payments from the reg_accounts register
 * and its invoices and refunds, and computes paid and debt per currency, before build lays out the
 * panel from those values. The proceed button opens a prefilled cash or cashless receipt or refund
 * document and closes this form. As a FormListener it reloads payments, invoices and the cost
 * panel whenever a related financial form closes.
 */
package order.payment;

import agent.order.payment.AgentOrderInfo;
import agent.order.payment.AmountCalculations;
import agent.order.payment.Cost;
import agent.order.payment.CustomerPayments;
import agent.order.payment.EquivAmount;
import agent.order.payment.InvoiceCreator;
import agent.order.payment.Payment;

import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.TextField;
import beans.label.CurrencyLabel;

import bl.BL;
import bl.Configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import common.base.Currency;
import common.base.Money;
import common.base.date.DateUtils;
import common.base.util.Locales;
import common.date.Date;
import common.db.SqlSelect;
import common.db.impl.IntFilter;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.swing.component.MyButton;
import common.swing.component.SolidLineSeparator;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.Form;
import core.model.TourfxFeature;
import core.model.User;

import customer.corporate.model.BaseCorporateCustomer;

import dao.Dao;

import document.model.Document;

import filter.model.ValueFilter;

import financial.PaymentForm;
import financial.dao.CashlessRefundDao;
import financial.invoice.BaseInvoice;
import financial.invoice.Invoice;
import financial.invoice.InvoiceDao;
import financial.invoice.InvoiceEntry;
import financial.model.CashlessRefund;
import financial.model.OrderRef;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormUtils;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import order.CompositeAmount;
import order.Dict;

import util.Curr;
import util.Errors;
import util.Log;
import util.Messenger;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.google.common.collect.Sets.newLinkedHashSet;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.form.FormBuilder.combine;
import static common.swing.util.Colors.GRAY;
import static common.swing.util.Swing.createButtonGroup;
import static common.swing.util.Swing.setRadioAction;
import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.stream.Collectors.toList;

/**
 * Fields are wired together in init and laid out in build; build reads cost and debt, and debt is
 * only assigned by calcDebt, so build needs init to have run first.
 */
public class ClientPaymentForm extends Form implements FormListener {

    /**
     * Rows are the payments list; updatePaymentTable copies it in after each reload.
     */
    MyTable<Payment>      paymentTable      = MyTable.create();
    /**
     * Holds invoices and cashless refunds side by side; InvoiceRow tells which one each row is.
     */
    MyTable<InvoiceRow> invoiceTable = MyTable.create();
    /**
     * Cleared and refilled by updatePayments, so it always reflects the last load only.
     */
    List<Payment> payments = newArrayList();

    /**
     * The amount field and this label share one layout cell; radioSwitched shows exactly one of
     * them, depending on which value the user types.
     */
    CurrencyLabel amountCalculated = CurrencyLabel.create("amount_calculated");
    CurrencyField amount           = CurrencyField.create("amount");
    DBComboBox    curr             = Curr.setCurrencyComboboxWidth(new DBComboBox());

    DBComboBox equivCurr = Curr.setCurrencyComboboxWidth(new DBComboBox());
    /**
     * Same pairing as amount/amountCalculated: equiv is shown when the equivalent is typed,
     * equivCalculated when it is derived.
     */
    CurrencyField equiv = CurrencyField.create("equiv");

    CurrencyField rate = CurrencyField.create("rate");

    CurrencyLabel equivCalculated = CurrencyLabel.create("equiv_calculated");

    TextField description = TextField.create();

    JRadioButton equivRadio = new JRadioButton();
    JRadioButton amountRadio = new JRadioButton();
    JRadioButton cashRadio = new JRadioButton(getText("radio.cash"));
    JRadioButton cashlessRadio = new JRadioButton(getText("radio.cashless"));
    JToggleButton refundToggle = new JToggleButton(getText("toggle.refund"));

    /**
     * Receives every input and both radios so it can derive the hidden value from the visible one
     * and the rate; it is only initialised at the end of init.
     */
    AmountCalculations calc = new AmountCalculations(amount, amountCalculated,
            curr, equiv, equivCalculated, equivCurr, rate, amountRadio, equivRadio);

    Currency nationalCurrency = Configuration.getNationalCurrency();

    /**
     * Per-currency cost totals, summed from the "costs" context parameter in fetchParentParams.
     */
    CompositeAmount    cost = new CompositeAmount();
    /**
     * paid is rebuilt from payment equivalents on every updatePayments; debt is cost minus paid
     * per currency and is recomputed right after.
     */
    CompositeAmount    paid;
    CompositeAmount    debt;
    /**
     * Insertion-ordered, so the cost panel shows cost currencies first and then any extra
     * currencies seen in payments; entries are added but never removed.
     */
    Set<Currency> currencies = newLinkedHashSet();

    JLabel amountLabel = createLabel("label.amount");
    JLabel equivLabel = createLabel("label.equiv");

    JButton proceedButton = new JButton();
    MyButton invoiceButton = Swing.button(Dict.$("invoice"), this::createInvoice);
    MyButton cashlessRefundButton = Swing.button(Dict.$("refundTransfer"), this::createRefund).hidden();
    /**
     * The proceed button swaps between these two actions in updateProcedure depending on the
     * refund toggle.
     */
    final Action openFinancialDocumentAction = action("openFinancialDocument");
    final Action openRefundFinancialDocumentAction = action("openRefundFinancialDocument");
    JideTabbedPane paymentTabPane = new JideTabbedPane();

    private AgentOrderInfo orderInfo;
    /**
     * Layout row of the cost panel; it stays 0 when no cost panel was built, which updateCostPanel
     * treats as nothing to replace.
     */
    private int costPanelRow;
    /**
     * Kept so updateCostPanel can swap the cost panel inside the already built layout.
     */
    private FormBuilder form;
    /**
     * Empty unless the opener passes "internal_exchange_rates"; handed to calc.init.
     */
    private Map<Integer, BigDecimal> internalExchangeRates = emptyMap();
    /**
     * Read from the "locked" parameter; once set, the action buttons stay read-only and the
     * proceed button is disabled after each action swap.
     */
    private boolean locked;

    @Override
    public int getMinWidth() {
        return 470;
    }

    @Override
    protected JPanel build() {
        FormBuilder b = new FormBuilder(
                "pref, 2px, $label, $lcgap, pref, 5px, pref, 50px, $label, $lcgap, pref," +
                        "$lcgap, fill:0px:grow");
        b.usePreciseLayout();

        b.panel(paymentTabPane);
        // The cost summary only appears when there is something to show; its row is remembered so
        // later refreshes can rebuild it in place.
        if (!cost.isZero() || !debt.isZero()) {
            costPanelRow = b.getCurrentRealRow();
            b.panel(createCostPanel());
        }

        // When the order is priced only in the national currency, one amount row is enough: the
        // radios, the equivalent row and the rate are left out of the layout.
        if (isSingleNationalCurrency()) {
            b.gapRow();
            b.nextColumn();
            b.field(amountLabel);
            b.nextColumn();
            // combine puts the editable field and its calculated label in one cell; only one of
            // them is visible at a time.
            b.field(combine(amount, amountCalculated), curr);
            b.panel(messenger.getLabel("amount"));
            b.gapRow();
        } else {
            b.separator(getText("separator.payment"));
            b.gapRow();
            b.field(amountRadio);
            b.field(equivRadio);
            b.nextColumn();
            b.field(amountLabel);
            b.field(equivLabel);
            b.nextColumn();
            b.field(combine(amount, amountCalculated), curr);
            b.field(combine(equiv, equivCalculated), equivCurr);
            b.nextFieldColumn();
            b.field(createLabel("label.rate"), rate);
            b.panel(messenger.getLabel("amount"));
            b.separator();
        }

        b.nextColumn();
        // The description is typed in the national locale and spans five layout columns.
        b.field(createLabel("label.description"), description.setMyLocale(Locales.national), 5);

        b.complexFieldSpan(createLabel("label.paymentForm"), 4, cashRadio, cashlessRadio);

        b.separator();

        b.compositePanel(GLUE, invoiceButton, cashlessRefundButton, UNRELATED_GAP, proceedButton,
                createCloseButton());


        // Stored after the layout is complete so updateCostPanel works on the finished form.
        form = b;

        return b.getPanel();
    }

    /**
     * True when the cost has no currencies or exactly one that matches the national currency by
     * id; e.g. a cost only in the national currency gives true, a cost in the national currency
     * plus one foreign currency gives false.
     */
    private boolean isSingleNationalCurrency() {
        Collection<Currency> currs = cost.currencies();
        return currs.isEmpty() || (currs.size() == 1 && currs.iterator().next().getId() == nationalCurrency.getId());
    }

    /**
     * Lays out a cost row and a paid row with one amount and code pair per currency, then a
     * full-width rule, then a debt row of clickable amounts, then the refund toggle.
     */
    private Component createCostPanel() {
        // The column spec grows by four columns per currency, matching the amount/code pairs
        // placed in the loops below.
        FormBuilder fb = new FormBuilder("0px, 0px, left:pref" + costColumns(currencies.size()) + ", 30px, pref");
        fb.nextColumn();

        fb.field(createLabel("label.cost"));
        fb.field(createLabel("label.paid"));
        fb.nextColumn();

        for (Currency c : currencies) {
            fb.field(new JLabel(cost.formattedAmount(c)), new JLabel(c.code));
            fb.field(new JLabel(paid.formattedAmount(c)), new JLabel(c.code));
            fb.nextFieldColumn();
        }

        fb.skipRows(2);
        fb.firstColumn();
        fb.nextColumn();

        fb.setRowGap("6px");
        // The rule spans the label column plus two columns (amount and code) for each currency, so
        // with three currencies it covers seven columns.
        fb.field(new SolidLineSeparator(GRAY), currencies.size() * 2 + 1);

        fb.setRowGap("6px");
        fb.field(createLabel("label.debt"));
        fb.nextColumn();

        for (Currency c : currencies) {
            final JideButton debtButton = new JideButton(debt.formattedAmount(c));

            // hyperlink style
            debtButton.setButtonStyle(3);
            debtButton.setAlwaysShowHyperlink(false);
            // Clicking a debt copies that currency's debt into the payment inputs via
            // insertPayment.
            debtButton.addActionListener(x -> insertPayment(c));
            final JLabel label = new JLabel(c.code);
            // A positive debt means the client still owes money, so it is painted red; zero or
            // negative debts keep the default colour.
            if (debt.amount(c).compareTo(ZERO) > 0) {
                debtButton.setForeground(Colors.RED);
                label.setForeground(Colors.RED);
            }

            fb.field(debtButton, label);
            fb.nextFieldColumn();
        }
        fb.nextRow();

        fb.field(refundToggle);

        return fb.getPanel();
    }

    /**
     * A negative debt means the client has overpaid, so refund mode is switched on before the
     * value reaches calc. For example, cost 100 and paid 120 give a debt of -20, the refund toggle
     * is selected, and -20 is passed on as is.
     */
    private void insertPayment(Currency c) {
        BigDecimal amount = debt.amount(c);

        if (amount.compareTo(ZERO) < 0) {
            refundToggle.setSelected(true);
        }

        calc.insertPayment(amount, c);
    }

    @Override
    public void formOpened() {
        // Focus order and initial focus depend on the radio chosen during init.
        updateFocusSequence();
        switchFocus();
    }

    @Override
    protected void init() {
        // Order matters here. fetchParentParams must come first because almost every later step
        // reads cost or orderInfo. updatePayments sets paid and debt, which guessBetterRadioSwitch
        // and setPrepaymentAsAmount read. The radio listeners must exist before
        // guessBetterRadioSwitch selects a radio. calc is initialised only after every field has
        // its starting value.
        fetchParentParams();
        initPaymentTabs();
        initPaymentTable();
        initInvoiceTable();
        updatePayments();
        updateInvoices();
        initCurrencies();
        initRadio();
        initRefundToggle();
        initPaymentForms();
        setupCurrencies();
        guessBetterRadioSwitch();
        setPrepaymentAsAmount();
        calc.init(conn(), internalExchangeRates);
        updateProcedure();
        insertDescription();
    }

    /**
     * Builds the combined invoice and refund row list inside exec and fills the table in
     * onSuccess. Only invoices are counted for the second tab's title, so refunds appear in the
     * table but not in the count; the tab is brought forward when at least one invoice exists.
     */
    private void updateInvoices() {
        this.<List<InvoiceRow>>exec(() -> {
            List<BaseInvoice> invoices = loadInvoices();
            List<CashlessRefund> refunds = loadRefunds();
            if (invoices.isEmpty() && refunds.isEmpty()) {
                return emptyList();
            }
            List<InvoiceRow> rows = newArrayList();
            rows.addAll(invoices.stream().map(InvoiceRow::new).collect(toList()));
            rows.addAll(refunds.stream().map(InvoiceRow::new).collect(toList()));
            return rows;

        }).onSuccess(rows -> {
            invoiceTable.clear();
            invoiceTable.addRows(rows);
            final int count = (int) rows.stream().filter(InvoiceRow::isInvoice).count();
            paymentTabPane.setTitleAt(1, count == 0 ? Dict.$("invoices") : Dict.$("invoicesCount", count));
            if (count > 0) {
                paymentTabPane.setSelectedIndex(1);
            }
        });
    }

    /**
     * Loads every invoice of this order except cancelled ones, ordered by id.
     */
    private List<BaseInvoice> loadInvoices() throws SQLException {
        final ImmutableList filters = ImmutableList.of(IntFilter.create("order", orderInfo.id),
                IntFilter.create("state", Invoice.State.Cancelled).negate());
        final Dao.OrderBy orderBy = Dao.OrderBy.create().orderBy("id").get();
        return new InvoiceDao.Base().load(conn(), filters, orderBy);
    }

    /**
     * Same order and state filter as loadInvoices, but for cashless refunds.
     */
    private List<CashlessRefund> loadRefunds() throws SQLException {
        final ImmutableList filters = ImmutableList.of(IntFilter.create("order", orderInfo.id),
                IntFilter.create("state", Invoice.State.Cancelled).negate());
        final Dao.OrderBy orderBy = Dao.OrderBy.create().orderBy("id").get();
        return new CashlessRefundDao().load(conn(), filters, orderBy);
    }

    private void initInvoiceTable() {
        invoiceTable.column("number", String.class, financial.Dict.$("number")).width(70).center()
                .column("date", Date.class, financial.Dict.$("date")).width(70)
                .column("state", String.class, financial.Dict.$("state")).width(105)
                .column("buyer", String.class, financial.Dict.$("buyer"))
                .column("amount", Money.class, financial.Dict.$("amount")).width(90);
        invoiceTable.setColumnValueAdapter(invoiceTableAdapter());
        // Double-click opens whichever document the selected row represents.
        invoiceTable.onDoubleClick(this::openInvoiceOrRefund);
    }

    /**
     * Maps a column name to the matching InvoiceRow accessor; any name without a case yields null.
     */
    private ColumnValueAdapter<InvoiceRow> invoiceTableAdapter() {
        return (row, columnName) -> {
            switch (columnName) {
                case "number":
                    return row.number();
                case "date":
                    return row.date();
                case "buyer":
                    return row.buyer();
                case "amount":
                    return row.amount();
                case "state":
                    return row.state();
                case "due_date":
                    return row.dueDate();
                case "comment":
                    return row.comment();
            }
            return null;
        };
    }

    private void insertDescription() {
        // Camp orders start with a fixed description text; every other order starts with an empty
        // description.
        if (orderInfo.isCampOrder) {
            description.setText("Путевка");
        }
    }

    private void initRefundToggle() {
        Swing.clipMinMargin(refundToggle, amount);
        // Every change of the toggle re-applies refund mode, so the label, the proceed action and
        // the button visibility follow it.
        refundToggle.addItemListener(x -> setRefundMode(refundToggle.isSelected()));
    }

    /**
     * In refund mode the amount label changes, the proceed action switches to the refund document,
     * and the invoice button is hidden. The cashless refund button appears only when the customer
     * is corporate.
     */
    private void setRefundMode(boolean refund) {
        amountLabel.setText(getText(refund ? "label.refundAmount" : "label.amount"));
        updateProcedure();
        if (refund) {
            amount.requestFocusInWindow();
        }
        invoiceButton.setVisible(!refund);
        cashlessRefundButton.setVisible(refund && orderInfo.isCorporateCustomer());
    }

    /**
     * Tab 0 holds payments and tab 1 holds invoices; updatePaymentTable, updateInvoices and
     * formClosed address the tabs by these indices.
     */
    private void initPaymentTabs() {
        paymentTabPane.setTabShape(9);
        paymentTabPane.addTab(getText("tab.payments"), paymentTable.getScrollPane());
        paymentTabPane.addTab(Dict.$("invoices"), invoiceTable.getScrollPane());
    }

    /**
     * Swing's setAction copies the action's enabled state onto the button, so a locked form has to
     * disable the button again after every swap.
     */
    @org.jdesktop.application.Action
    public void updateProcedure() {
        Action action = isRefund() ? openRefundFinancialDocumentAction : openFinancialDocumentAction;
        proceedButton.setAction(action);
        if (locked) {
            proceedButton.setEnabled(false);
        }
    }

    /**
     * Cash is the default payment form; switching between cash and cashless re-runs
     * updateProcedure.
     */
    private void initPaymentForms() {
        createButtonGroup(cashRadio, cashlessRadio);
        setRadioAction(action("updateProcedure"), cashRadio, cashlessRadio);
        cashRadio.setSelected(true);
    }

    /**
     * Appends four column specs per currency, e.g. size 2 adds eight columns after the label
     * column.
     */
    private String costColumns(int size) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < size; i++) {
            b.append(", 25px, right:pref, 3px, left:pref");
        }
        return b.toString();
    }

    /**
     * Both currency combos get the same filter, so payment and equivalent currencies come from one
     * set.
     */
    private void initCurrencies() {
        ValueFilter currFilter = getCurrFilter();
        curr.load("currencies", conn(), currFilter);
        equivCurr.load("currencies", conn(), currFilter);
    }

    /**
     * With zero cost a single-id filter on 0 is used. Otherwise the set is the national currency
     * plus every cost currency, e.g. a cost in two foreign currencies yields three ids.
     */
    private ValueFilter getCurrFilter() {
        if (cost.isZero()) {
            return new ValueFilter("id", 0, true);
        }

        Set ids = newHashSet(nationalCurrency.getId());
        for (Currency c : cost.currencies()) {
            ids.add(c.getId());
        }
        return new ValueFilter("id", ids);
    }

    private void initRadio() {
        createButtonGroup(equivRadio, amountRadio);
        // Both radios share one listener; since they are grouped, one selection fires it for each
        // radio whose state changes.
        ItemListener l = e -> {
            radioSwitched();
        };
        amountRadio.addItemListener(l);
        equivRadio.addItemListener(l);

        // Clicking a label selects its radio, which in turn triggers radioSwitched.
        amountLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                amountRadio.setSelected(true);
            }
        });

        equivLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                equivRadio.setSelected(true);
            }
        });
    }

    /**
     * In amount mode the user types the amount and sees the calculated equivalent; otherwise the
     * user types the equivalent and sees the calculated amount.
     */
    private void radioSwitched() {
        boolean isAmountActive = amountRadio.isSelected();
        amount.setVisible(isAmountActive);
        amountCalculated.setVisible(!isAmountActive);
        equiv.setVisible(!isAmountActive);
        equivCalculated.setVisible(isAmountActive);

        switchFocus();
        updateFocusSequence();
    }

    private void updateFocusSequence() {
        // Tab moves from whichever value field is editable straight to the rate field.
        setFocusTraversalSequence(amountRadio.isSelected() ? amount : equiv, rate);
    }

    private void switchFocus() {
        if (amountRadio.isSelected()) {
            amount.requestFocusInWindow();
        } else {
            equiv.requestFocusInWindow();
        }
    }

    /**
     * Prefills the order's prepayment only when nothing has been paid yet, the prepayment is
     * non-zero, and it is in the national currency. If the equivalent currency is foreign, focus
     * goes to the rate, since the conversion still needs one.
     */
    private void setPrepaymentAsAmount() {
        if (paid.isZero() && !orderInfo.prepayment.isZero() &&
                orderInfo.prepaymentCurr.getId() == nationalCurrency.getId()) {
            amount.setValue(orderInfo.prepayment);
            curr.setID(orderInfo.prepaymentCurr.getId());

            if (equivCurr.getID() != nationalCurrency.getId()) {
                rate.requestFocus();
            }
        }
    }

    private void guessBetterRadioSwitch() {
        // Amount mode is chosen when nothing is paid yet or the cost has at most one currency; a
        // paid order with several cost currencies starts in equivalent mode.
        if (paid.isZero() || cost.currencies().size() <= 1) {
            amountRadio.setSelected(true);
        } else {
            equivRadio.setSelected(true);
        }
    }

    private void setupCurrencies() {
        // The payment currency always starts as the national currency.
        curr.setID(nationalCurrency.getId());

        Set<Currency> currencySet = Sets.newHashSet(cost.currencies());

        // If the cost uses the national currency or has no currency, the equivalent is national
        // too and the rate starts at 1. Otherwise the equivalent takes the first cost currency and
        // the rate stays empty for the user to fill in.
        if (currencySet.contains(nationalCurrency) || cost.currencies().isEmpty()) {
            equivCurr.setID(nationalCurrency.getId());
            rate.setValue(ONE);
        }
        else if(currencySet.size() > 0) {
            final Currency currency = cost.currencies().iterator().next();
            equivCurr.setID(currency.getId());
        }
    }

    @SuppressWarnings("unchecked")
	private void fetchParentParams() {
        // "costs" is iterated without a null check, so the opener must always supply it; each
        // entry adds its currency to the panel columns and its amount to the cost totals.
        for (Cost cost : (Collection<Cost>) formContext.getParam("costs")) {
            currencies.add(cost.curr);
            this.cost.add(cost.cost, cost.curr);
        }

        orderInfo = (AgentOrderInfo) formContext.getParam("order_info");
        if (formContext.containsParam("internal_exchange_rates")) {
            internalExchangeRates = (Map<Integer, BigDecimal>) formContext.getParam("internal_exchange_rates");
        }
        
        // A locked form keeps the invoice, refund and proceed buttons read-only.
        locked = formContext.getBooleanParam("locked");
        if (locked) {
            Stream.of(invoiceButton, cashlessRefundButton, proceedButton)
                    .forEach(button -> FormUtils.setReadOnly(button, true));
        }
    }

    /**
     * Cash payments open the "pko" form and cashless payments open "settlement_account_on";
     * getRefundFinancialDocumentName mirrors this for refunds.
     */
    private String getFinancialDocumentName() {
        return cashRadio.isSelected() ? "pko" : "settlement_account_on";
    }

    private String getRefundFinancialDocumentName() {
        return cashRadio.isSelected() ? "rko" : "settlement_account_off";
    }

    /**
     * Takes the equivalent from the calculated label in amount mode and from the typed field in
     * equivalent mode. With a single national currency, the equivalent simply copies the amount
     * and its currency. Null values become zero.
     */
    private EquivAmount getAmount() {
        BigDecimal equivAmount = amountRadio.isSelected() ? equivCalculated.getValue() : equiv.getValue();
        Currency equivCurrObj = Currency.get(equivCurr.getText(), equivCurr.getID());

        Currency currObj = Currency.get(curr.getText(), curr.getID());

        if (isSingleNationalCurrency()) {
            equivAmount = amount.getValue();
            equivCurrObj = currObj;
        }

        return new EquivAmount(nullToZero(amountValue()), currObj, nullToZero(equivAmount), equivCurrObj);
    }

    /**
     * Used by createInvoice to decide whether a detailed invoice needs the national-currency
     * check.
     */
    private boolean isUndefined(BigDecimal amount) {
        return amount == null || BigDecimal.ZERO.equals(amount);
    }

    private BigDecimal nullToZero(BigDecimal val) {
        return val == null ? BigDecimal.ZERO : val;
    }

    /**
     * Reads whichever amount component is authoritative for the current radio.
     */
    private BigDecimal amountValue() {
        return amountRadio.isSelected() ? amount.getValue() : amountCalculated.getValue();
    }

    private void initPaymentTable() {
        paymentTable.setRowSelectionAllowed(false);
        paymentTable.setColumnLabelProvider(ClientPaymentForm.class);
        paymentTable.createColumn("date", java.util.Date.class);
        paymentTable.createColumn("description", String.class);
        paymentTable.createColumn("amount", BigDecimal.class);
        paymentTable.createColumn("curr", Currency.class);
        paymentTable.createColumn("equiv_amount", BigDecimal.class);
        paymentTable.createColumn("equiv_curr", Currency.class);

        paymentTable.setDefaultFixedColumnWidths();
        paymentTable.setFixedWidth("amount", 80);
        paymentTable.setFixedWidth("curr", 40);
        paymentTable.setFixedWidth("equiv_amount", 80);
        paymentTable.setFixedWidth("equiv_curr", 40);

        // Maps each column name to the Payment field of the same meaning; unknown names yield
        // null.
        paymentTable.setColumnValueAdapter((payment, columnName) -> {
            if ("date".equals(columnName)) {
                return payment.date;
            }
            if ("description".equals(columnName)) {
                return payment.description;
            }
            if ("amount".equals(columnName)) {
                return payment.amount;
            }
            if ("curr".equals(columnName)) {
                return payment.curr;
            }
            if ("equiv_amount".equals(columnName)) {
                return payment.equivAmount;
            }
            if ("equiv_curr".equals(columnName)) {
                return payment.equivCurr;
            }
            return null;
        });

        paymentTable.setCellRendererHandler((comp, payment, row, column, selected) -> {
            // Cancelled payments stay in the list but are drawn in gray.
            if (payment.cancelled) {
                comp.setForeground(GRAY);
            }
        });

        paymentTable.setDoubleClickAction(action("openPaymentDocument"));
    }

    /**
     * For each known currency the debt is cost minus paid, e.g. USD cost 100 and USD paid 30 give
     * 70. A currency that appears only in payments ends up with a negative debt.
     */
    private void calcDebt() {
        debt = new CompositeAmount();
        for (Currency c : currencies) {
            BigDecimal amount = cost.amount(c).subtract(paid.amount(c));
            debt.add(amount, c);
        }
    }

    @org.jdesktop.application.Action
    public void openPaymentDocument() {
        Payment payment = paymentTable.getSelectedItem();
        if (payment == null) {
            return;
        }

        // Opens the payment's source document by its stored name and id, with a context linked to
        // this form.
        FormContext fc = new FormContext(this, conn()).linkToParent();
        FormManager.self().openForm(payment.documentName, payment.documentId, fc);
    }

    /**
     * Closing any of these forms can change payments, invoices or refunds for the order, so
     * formClosed reloads them.
     */
    private static final Set<String> interestedObjects = ImmutableSet.of("pko",
            "rko", "settlement_account_on", "settlement_account_off", "invoice", "cashless_refund");

    @Override
    public void formClosed(FormClosedEvent event) {
        // Payments, invoices and the cost panel are refreshed together so that paid, debt and the
        // tables stay consistent.
        if (  interestedObjects.contains( event.getObjectName() ) ) {
            updatePayments();
            updateInvoices();
            updateCostPanel();

        }
        // After an invoice form closes, the invoices tab is shown, provided the invoice feature is
        // on.
        if ("invoice".equals(event.getObjectName()) && AppCore.featuresInvoice()) {
            paymentTabPane.setSelectedIndex(1);
        }
    }

    /**
     * Rebuilds only a cost panel that already exists; if the form was built without one, none is
     * added later.
     */
    private void updateCostPanel() {
        if (costPanelRow == 0) {
            return;
        }
        form.removeComponents(costPanelRow, 1);
        form.addComponent(costPanelRow, 1, form.getColumnCount(), createCostPanel());
        form.repaint();
    }

    private PaymentForm getPaymentForm() {
        return cashRadio.isSelected() ? PaymentForm.Cash : PaymentForm.BankTransfer;
    }

    @org.jdesktop.application.Action
    public void openRefundFinancialDocument() {
        if (!checkAmount()) {
            return;
        }
        EquivAmount amount = getAmount();
        showWaitCursor();

        try {
            Document doc = new Document(getRefundFinancialDocumentName());

            doc.setValue("author", BL.self().getUser());
            doc.setValue("input_datetime", DateUtils.now());
            doc.setValue("date", DateUtils.javaToday());
            doc.setValue("recipient", orderInfo.customerId);
            doc.setValue("recipient_type", getCustomerType());
            doc.setValue("legal_entity", orderInfo.legalEntity);
            doc.setValue("analytics", orderInfo.id);
            doc.setValue("payment_form", getPaymentForm());
            doc.setValue("amount", amount.amount);
            doc.setValue("curr", amount.curr);
            doc.setValue("equiv_amount", amount.equiv);
            doc.setValue("equiv_curr", amount.equivCurr);
            doc.setValue("description", description.getText());

            FormContext fc = new FormContext(this, conn(), doc);
            FormManager.self().openFormWithDocument(doc.getName(), fc);
        } finally {
            showDefaultCursor();
        }
        close();
    }

    @org.jdesktop.application.Action
    public void openFinancialDocument() {
        if (!checkAmount()) {
            return;
        }

        if (orderInfo == null) {
            return;
        }

        EquivAmount amount = getAmount();
        showWaitCursor();

        try {
            Document doc = new Document(getFinancialDocumentName());

            doc.setValue("author", BL.self().getUser());
            doc.setValue("input_datetime", DateUtils.now());
            doc.setValue("date", DateUtils.javaToday());

            doc.setValue("payer", orderInfo.customerId);
            doc.setValue("payer_type", getCustomerType());
            doc.setValue("legal_entity", orderInfo.legalEntity);

            doc.setValue("analytics", orderInfo.id);
            doc.setValue("payment_form", getPaymentForm());
            doc.setValue("amount", amount.amount);
            doc.setValue("curr", amount.curr);
            doc.setValue("equiv_amount", amount.equiv);
            doc.setValue("equiv_curr", amount.equivCurr);
            // customer type 1: private person
            if (getCustomerType() == 1) {
                doc.setValue("person", orderInfo.customerName);
            }
            doc.setValue("description", description.getText());

            FormContext fc = new FormContext(this, conn(), doc);
            FormManager.self.openFormWithDocument(doc.getName(), fc);

            fc.setDocument(null);
        } finally {
            showDefaultCursor();
        }
        close();
    }

    private int getCustomerType() {
        return orderInfo.customerType;
    }

    /**
     * On a load error the failure is logged and reported on the table, but debt is still
     * recomputed from whatever was collected before the error.
     */
    private void updatePayments() {
        payments.clear();
        paid = new CompositeAmount();

        try {
            for (Payment payment : fetchPaid()) {
                payments.add(payment);
                // Payment equivalent currencies join the cost panel columns even when the cost has
                // no amount in them.
                currencies.add(payment.equivCurr);
                paid.add(payment.equivAmount, payment.equivCurr);
            }
            updatePaymentTable();
        } catch (SQLException e) {
            Log.write(e);
            Errors.loading(e, paymentTable);
        }

        calcDebt();
    }

    /**
     * Reads the order's register entries by date and turns each one into a Payment row. The
     * description is chosen per source document type, and both amounts are negated on read,
     * flipping the register's sign.
     */
    private Collection<Payment> fetchPaid() throws SQLException {
        List<Payment> result = newArrayList();
        SqlSelect q = new SqlSelect("reg_accounts", conn());

        q.select("date");
        q.select("document");
        q.select("document_type");
        q.select("document:pko.description");
        q.select("document:settlement_account_on.description");
        q.select("document:rko.description");
        q.select("document:settlement_account_off.description");
        q.select("document:bank_account_transaction.document_number");
        q.select("document:bank_account_transaction.document_date");
        q.select("amount");
        q.select("curr");
        q.select("curr.name");
        q.select("equiv_amount");
        q.select("equiv_curr");
        q.select("equiv_curr.name");

        CustomerPayments.conditions(q, orderInfo.id);

        q.orderBy("date");

        FieldSchema field = DataSchema.get("reg_accounts").getField("document");

        while (q.next()) {
            String docObject = field.getRefObjectName(q.getInt("document_type"));

            String description;
            if ("bank_account_transaction".equals(docObject)) {
                // Bank transactions have no description column, so one is assembled from a fixed
                // prefix, the document number and its date; a missing date falls back to today.
                description = "П/п № " + q.getString("document:bank_account_transaction.document_number")
                        + " от " + DateUtils.format(q.getLocalDate("document:bank_account_transaction.document_date").orElseGet(DateUtils::today));
            } else {
                description = q.getString("document:" + docObject + ".description");
            }
            // A blank description is replaced with a localized text chosen by document type; other
            // types keep the blank text.
            if ("".equals(description.trim())) {
                if ("pko".equals(docObject)) {
                    description = getText("description.paidCash");
                } else if ("settlement_account_on".equals(docObject)) {
                    description = getText("description.paidCashless");
                } else if ("rko".equals(docObject)) {
                    description = getText("description.refundedCash");
                } else if ("settlement_account_off".equals(docObject)) {
                    description = getText("description.refundedCashless");
                } else if ("bank_account_transaction".equals(docObject)) {
                    description = getText("description.paidCashless");
                }
            }
            result.add(new Payment(q.getJavaDate("date"),
                    description,
                    q.getCurrency("amount").negate(),
                    Currency.get(q.getString("curr.name"), q.getInt("curr")),
                    q.getCurrency("equiv_amount").negate(),
                    Currency.get(q.getString("equiv_curr.name"), q.getInt("equiv_curr")),
                    docObject,
                    q.getInt("document")
            ));
        }
        return result;
    }

    /**
     * Returns false at the first entry whose equivalent currency is not the national one, after
     * showing a message that depends on the national currency code. An empty list passes.
     */
    private boolean checkNC(List<InvoiceEntry> entries)
    {
        Currency NC = Configuration.getNationalCurrency();

        for ( InvoiceEntry  e: entries) {
            if (e.equivCurr.getId() != NC.getId()) {
                if("RUB".equals(NC.code) || "BYR".equals(NC.code)) {
                    Messenger.message("В детализированном счете поддерживается только стоимость в рублях");
                } else {
                    Messenger.message("В детализированном счете поддерживается только стоимость в " + NC.code);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * A missing rate is reported ahead of a missing amount. For example, payment currency USD with
     * a national equivalent and an empty rate gives the rate error even when the amount is empty
     * too. Only null counts as a missing amount, so zero passes. Focus then goes to the empty
     * value field, otherwise to the rate.
     */
    private boolean checkAmount() {
        String errorText = "";
        boolean amountNotSet = (amountRadio.isSelected() ? amount.getValue() : equiv.getValue()) == null;
        boolean differentCurrencies = curr.getID() != equivCurr.getID();
        boolean rateNotSet = rate.getValue() == null || ZERO.compareTo(rate.getValue()) == 0;

        if (differentCurrencies && rateNotSet) {
            errorText = getText(isRefund() ? "error.setRefundAndRate" : "error.setAmountAndRate");
        } else if (amountNotSet) {
            errorText = getText(isRefund() ? "error.setRefund" : "error.setAmount");
        }

        boolean checkSuccessful = "".equals(errorText);

        if (!checkSuccessful) {
            messenger.showErrorText(errorText, "amount");
            if (amountRadio.isSelected() && amount.getValue() == null) {
                amount.requestFocus();
            } else if (!amountRadio.isSelected() && equiv.getValue() == null) {
                equiv.requestFocus();
            } else {
                rate.requestFocus();
            }
        }
        return checkSuccessful;
    }

    private void updatePaymentTable() {
        paymentTable.clear();
        paymentTable.addRows(payments);
        // The payments tab title shows a count once at least one payment exists.
        String paymentsTitle = payments.size() == 0 ? getText("tab.payments") :
                getText("tab.paymentsWithNumber", payments.size());
        paymentTabPane.setTitleAt(0, paymentsTitle);
    }


    private boolean isRefund() {
        return refundToggle.isSelected();
    }

    private void createInvoice() {
        // A licensed installation without the invoice feature returns without any message.
        if (AppCore.isLicensed() && !features(TourfxFeature.Invoice)) {
            return;
        }

        // An invoice without a detailed cost needs a valid amount. An invoice with a detailed cost
        // and no entered amount needs every entry to be in the national currency. A detailed cost
        // with an entered amount skips both checks.
        if (((!orderInfo.isCostDetailed && !checkAmount())) || orderInfo.isCostDetailed && isUndefined(amountValue()) && !checkNC(orderInfo.createInvoiceEntries())) {
            return;
        }
        // InvoiceCreator gets suppliers for the amount and the connection rather than values;
        // tryRun wraps opening the invoice form.
        tryRun(() -> FormManager.open("invoice",
                FastFormContext.context(this,
                        new InvoiceCreator(orderInfo, this::getAmount, this::conn)
                                .createInvoice()
                )));
    }

    private void openInvoiceOrRefund() {
        // Nothing happens when no row is selected.
        invoiceTable.selected().ifPresent(row -> FormManager.openFast(row.isInvoice() ? "invoice" : "cashless_refund",
                row.isInvoice() ? row.invoice() : row.refund(), this));
    }

    /**
     * Builds an active cashless refund for the corporate customer and this order, dated today,
     * with the current user and the entered amounts, and opens it in the "cashless_refund" form.
     */
    private void createRefund() {
        if (!checkAmount()) {
            return;
        }
        EquivAmount amount = getAmount();
        User user = AppCore.currentUser();
        BaseCorporateCustomer customer = new BaseCorporateCustomer(orderInfo.customerId, orderInfo.customerName);
        OrderRef orderRef = new OrderRef(orderInfo.id, orderInfo.number);

        tryRun(() -> FormManager.open("cashless_refund", FastFormContext.context(
                this, new CashlessRefund(0, DateUtils.today(), CashlessRefund.State.Active, user,
                        orderInfo.legalEntity, customer, orderRef, "", "",
                        amount.amount(), amount.curr, amount.equiv(), amount.equivCurr, Optional.empty(), ""))
        ));
    }
}
