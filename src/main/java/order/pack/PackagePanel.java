/*
 * Builds and drives the Swing editor for one package inside an order. The left column lists the
 * package's services and the right column holds the supplier, confirmation data, cost rows,
 * totals, debts, prepayment terms, exchange rates and supplier invoices. PackagePersistence loads
 * and stores the field values and service documents. CostManager owns the cost rows and calls back
 * through the Pack listener and CostChangeListener to refresh totals, rates and layout. The
 * expected order is: construct, then buildPackage, then restore or createNewTour, then flush or
 * save. The two rate fields keep their currency id in the component name, and getRate,
 * getInternalRates and the national-currency switches read it there.
 */
package order.pack;

import agent.order.RateProvider;
import agent.order.payment.Cost;

import beans.LookupField;
import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.PercentableCurrencyField;
import beans.field.TextField;

import bl.Configuration;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jgoodies.forms.layout.CellConstraints;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.SimpleScrollPane;

import common.base.Currency;
import common.base.Money;
import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.util.Option;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.MyScrollPane;
import beans.field.NumberField;
import common.swing.component.field.TimeField;
import common.swing.component.field.date.InlineDateField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.form.FormUtils;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.model.TourfxFeature;
import core.top.TopItems;

import zendatro.dao.CampBookingDao;
import zendatro.dao.CampDao;

import document.model.Document;
import document.model.DocumentList;

import financial.PaymentForm;
import financial.dao.SupplierInvoiceDao;
import financial.dao.LanbevioRateDao;
import financial.model.LanbevioRate;
import financial.invoice.Invoice;
import financial.model.BaseSupplierInvoice;
import financial.model.SupplierInvoice;

import forms.FastFormContext;
import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import order.CompositeAmount;
import order.CostChangeListener;
import order.CostManager;
import order.CountryProvider;
import order.Dict;
import order.PackageState;
import order.LanbevioAmountsMode;
import order.model.AdvanceBooking;
import order.model.BilledOrder;
import order.model.OrderPropertyScope;
import order.property.OrderPropertyEditor;
import order.property.OrderPropertySync;
import order.service.InsuranceType;
import order.service.OrderServiceType;

import org.jdesktop.application.Action;

import tourism.model.Country;

import util.AppStarter;
import util.BooleanHolder;
import util.Curr;
import common.base.IdName;
import util.Log;
import util.Messenger;
import util.StringHolder;
import util.datetime.DateUtil;

/**
 * Also serves as the RateProvider handed to CompositeAmount.consolidateToNationalCurrency, so
 * conversions use the rates typed into this panel's two rate fields.
 */
public class PackagePanel implements PackageServiceManager, CostChangeListener,
        RateProvider, OrderPropertySync.PropertyTableProvider {
    private final Conn conn;
    private final PackagePanelParent parent;
    private final javax.swing.JButton undoButton;
    private final boolean featuringCamp;
    private final CountryProvider flightCountryProvider;
    /**
     * Captured once from the package document in the constructor. flightDetailSwitched adds or
     * removes a flight automatically only while this is true.
     */
    private final boolean isNewPackage;
    private final int formWidth;

    private FormBuilder form;
    /**
     * Holds the service rows. getPackageServices, services and getFocusSequence all read their
     * lists from it, so anything added or removed must go through layout for costs and totals to
     * see it.
     */
    private final ServiceLayout layout = new ServiceLayout(this);
    private final PackagePersistence persistence;
    private CostManager costManager;
    /**
     * Undo stack of removed services, created on the first removal. push and pop make undo restore
     * the most recently removed service first.
     */
    private Deque<PackageService> removed;
    private TouristSync touristSync;
    private final OrderPropertyEditor propertyEditor = OrderPropertyEditor.create(OrderPropertyScope.Package);
    private final OrderPropertySync orderPropertySync = new OrderPropertySync(propertyEditor, this);
    /**
     * Stays 0 unless featuringCamp is set, and placeCampBookingLink shows no link while it is 0.
     */
    private int campBookingId;
    public LookupField supplier = new LookupField();
    MyCheckbox advanceBooking = MyCheckbox.create(Dict.$("advanceBooking"),
            this::toggleAdvanceBooking).small(Color.black);
    MyLabel advanceBookingDueLabel = MyLabel.create(base.Dict.$("to"));
    DateField advanceBookingDue = new DateField();
    TimeField advanceBookingDueTime = new TimeField();
    /**
     * Created only in initControls, so it is null until buildPackage has run, which is why
     * setLocked checks it first.
     */
    TopItems topSuppliers;
    javax.swing.JButton onlineButton = Swing.createButton("goToOnline", this);
    javax.swing.JButton onlineOrderButton = Swing.createButton("goToOnlineOrder", this);
    TextField confirmationNumber = TextField.create();
    DateField flightConfirmationDate = DateField.create();
    TextField spoNumber = TextField.createWithHint(
            "hint.spoNumber", PackagePanel.class);

    /**
     * One holder shared with layout and persistence. Its value picks the tour template in
     * getTourServices and is read back by isFlightDetailed.
     */
    BooleanHolder detailedFlight = new BooleanHolder();
    javax.swing.JButton addPackageServicesButton = Swing.createButton("showAddServicesBar", this);
    /**
     * Assigned inside createServicePanel. addPackageService uses its viewport to scroll to a newly
     * added row, so it needs buildPackage to have run.
     */
    javax.swing.JScrollPane serviceScroll;
    javax.swing.JButton bookedButton = Swing.createButton("booked", this);
    javax.swing.JButton confirmedButton = Swing.createButton("confirmed", this);
    javax.swing.JButton documentsReady = Swing.button(Dict.$("documentsReady"), this::documentsReady);
    javax.swing.JButton documentsGiven = Swing.button(Dict.$("documentsGiven"), this::documentsGiven);
    MyLabel stateLabel = MyLabel.create().bold();
    javax.swing.JButton chooseStateButton = Swing.createLookupButton("chooseState", this);
    /**
     * Current workflow stage. The state buttons replace it and updateState redraws the label and
     * buttons from it. It is first read from persistence and written back by flush and save.
     */
    PackageState state;
    MyButton addSupplierInvoiceBtn = MyButton.create(Dict.$("add")).onClick(this::addSupplierInvoice).fieldSized();
    ComponentBar supplierInvoicePanel = ComponentBar.of(addSupplierInvoiceBtn);

    Currency nationalCurrency = Configuration.getNationalCurrency();
    /**
     * A field initializer that calls the instance method prepaymentPercents. This works because
     * that method only returns a constant list and reads no other field. buildPackage later
     * attaches the value provider that the percentages apply to.
     */
    public PercentableCurrencyField prepayment = PercentableCurrencyField.create(
            "prepayment", prepaymentPercents());
    public DBComboBox prepaymentCurr = new DBComboBox();
    InlineDateField prepaymentDate = new InlineDateField();
    DateField paymentDate = new DateField();
    /**
     * Only non-negative whole numbers are accepted. A value of exactly "100" hides the separate
     * full-payment date controls through updateFullPaymentControls.
     */
    NumberField lanbevioPrepaymentPercent = NumberField.withNonNegativeInts();
    JideButton lanbevioPrepaymentPercentButton = new JideButton("%");
    InlineDateField lanbevioPrepaymentDate = new InlineDateField();
    InlineDateField lanbevioPaymentDate = new InlineDateField();
    String rateLabelText = getText("label.lanbevioExchangeRate");
    /**
     * The component name of each rate field holds the id, as text, of the cost currency it applies
     * to. updateExchangeRates writes that name and getRateFieldCurrId parses it, so a name other
     * than empty or a numeric id would break getRate.
     */
    CurrencyField lanbevioRate = new CurrencyField();
    CurrencyField lanbevioRate2 = new CurrencyField();
    /**
     * Each overlay draws its currency label on top of its rate field, and the pair is shifted 4 px
     * left in the constructor.
     */
    DefaultOverlayable overlayLanbevioRate;
    DefaultOverlayable overlayLanbevioRate2;
    MyLabel lanbevioRateCurr = MyLabel.create();
    MyLabel lanbevioRateHint = MyLabel.create().grayed();
    /**
     * Button that shows a suggested rate for the first rate field. The suggested Money sits in its
     * client property "value"; setInternalRate fills it and setLanbevioRate copies it into
     * lanbevioRate.
     */
    MyFlatButton lanbevioCurrentRate = MyFlatButton.flatButton("", this::setLanbevioRate);
    MyLabel lanbevioRateCurr2 = MyLabel.create();
    JLabel lanbevioRateLabel = new JLabel();

    /**
     * The text "0" in this label and in paidToSupplierPercent is significant, because
     * updatePaidRowVisiblity hides the paid row only when both read exactly "0".
     */
    MyLabel clientPaidPercent = MyLabel.create("0").bold();
    MyLabel clientDebt = MyLabel.create("0").bold();
    MyLabel clientDebtCurr = MyLabel.create();
    MyLabel clientDebtDetailed = MyLabel.create().bold();

    MyLabel clientGrandTotal = MyLabel.create("0").bold();
    MyLabel clientGrandTotalCurr = MyLabel.create();
    MyLabel clientGrandTotalDetailed = MyLabel.create().bold();

    MyLabel paidToSupplierPercent = MyLabel.create("0").bold();
    MyLabel debtToSupplier = MyLabel.create("0").bold();
    MyLabel debtToSupplierCurr = MyLabel.create();
    MyLabel debtToSupplierDetailed = MyLabel.create().bold();

    Component clientTotalLabel = createLabel("label.grandTotal");
    Component clientDebtLabel = createLabel("label.debt");
    javax.swing.JButton showPaymentsButton = Swing.createButton("showPayments", this);

    /**
     * Last client cost and client payments given to updateClientPaymentInfo. They are kept so
     * ClientDebtCurrSwitch can work out the debt again when it switches currency. paidToSupplier
     * is set from outside through setPaidToSupplier.
     */
    private CompositeAmount clientCost = new CompositeAmount();
    private CompositeAmount clientPaid = new CompositeAmount();
    private CompositeAmount paidToSupplier = new CompositeAmount();
    /**
     * These two switches can be field initializers because clientDebt and debtToSupplier are
     * declared, and so created, above them.
     */
    private final ClientDebtCurrSwitch clientDebtCurrSwitch = new ClientDebtCurrSwitch();
    private final SupplierDebtCurrSwitch supplierDebtCurrSwitch = new SupplierDebtCurrSwitch();
    /**
     * Assigned in the constructor and not inline, because their super calls read
     * costManager.clientTotal and costManager.netTotal, and costManager is still null while field
     * initializers run.
     */
    private final ClientTotalCurrSwitch clientTotalCurrSwitch;
    private final SupplierTotalCurrSwitch supplierTotalCurrSwitch;
    /**
     * Client-property key on an amount label. It is set to true while the label shows the amount
     * converted to the national currency, and removed (set to null) when the label shows the
     * original currencies.
     */
    public static final String IN_NATIONAL_CURRENCY = "consolidated";

    private final Component confirmationNumberLabel = createLabel("label.confirmationNumber");
    private javax.swing.JButton showClientPaymentsButton = Swing.createButton("showClientPayments", this);
    private javax.swing.JButton calcButton = Swing.createLinkButton("showCalculation", this);
    private FormBuilder costForm;
    private StringHolder onlineOrderUrl = new StringHolder();
    private Component fullPaymentUntil = createLabel("label.until");
    private JLabel hundredPercentLabel = new JLabel("100 %");
    private ComponentBar invoiceButtonBar = new ComponentBar();
    /**
     * Gives the country used for new and restored services. It is passed through to persistence
     * and not read directly here.
     */
    private Supplier<Optional<Country>> countryProvider;
    private final int baseFontSize;
    private boolean locked;

    /**
     * Construction order matters. Persistence and CostManager are created first. The two total
     * switches come next, because they need costManager. The state is restored before updateState
     * draws it. The cost rows are created before the change listener is registered and the
     * currency event is fired.
     */
    public PackagePanel(Document packageDoc,
                        Document orderDoc,
                        Conn conn,
                        TouristSync touristSync,
                        PackagePanelParent parent,
                        javax.swing.JButton undoButton,
                        boolean featuringCamp,
                        CountryProvider flightProvider,
                        Supplier<Optional<Country>> countryProvider,
                        int formWidth) {
        this.conn = conn;
        this.parent = parent;
        this.undoButton = undoButton;
        this.touristSync = touristSync;
        this.countryProvider = countryProvider;
        this.formWidth = formWidth;
        // Keeps the package and order documents. Restore, flush, save and the service-document
        // lookups all go through this object.
        persistence = new PackagePersistence(packageDoc, orderDoc, conn, touristSync);
        // The supplier passed in reads the live service list on each call through a copy, so
        // CostManager always sees the services currently in the layout.
        costManager = new CostManager(conn, createCostUpdateListener(),
                () -> ImmutableList.copyOf(getPackageServices()), formWidth);
        // Must follow the costManager assignment, because these constructors pass costManager's
        // total labels to AmountCurrSwitch, which attaches click listeners to them.
        clientTotalCurrSwitch = new ClientTotalCurrSwitch();
        supplierTotalCurrSwitch = new SupplierTotalCurrSwitch();
        state = persistence.restoreState();
        this.featuringCamp = featuringCamp;
        flightCountryProvider = flightProvider;
        isNewPackage = packageDoc.isNew();
        baseFontSize = Swing.getBaseFontSize();

        // The integer 7 is passed straight to DefaultOverlayable along with the currency label to
        // place over each rate field.
        overlayLanbevioRate = new DefaultOverlayable(lanbevioRate, lanbevioRateCurr, 7);
        overlayLanbevioRate2 = new DefaultOverlayable(lanbevioRate2, lanbevioRateCurr2, 7);
        overlayLanbevioRate.setOverlayLocationInsets(new java.awt.Insets(0, -4, 0, 0));
        overlayLanbevioRate2.setOverlayLocationInsets(new java.awt.Insets(0, -4, 0, 0));
        lanbevioRateCurr.setForeground(Colors.GRAY);
        lanbevioRateCurr2.setForeground(Colors.GRAY);

        // While the first rate field has focus the currency overlay is hidden so typing is not
        // covered. On focus loss updateRateLabel rebuilds the text before the overlay is shown
        // again.
        overlayLanbevioRate.getActualComponent().addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                overlayLanbevioRate.setOverlayVisible(false);
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateRateLabel();
                overlayLanbevioRate.setOverlayVisible(true);
            }
        });

        // The second rate field uses the shared helper and not the custom listener, so its overlay
        // text is not rebuilt by updateRateLabel on focus loss.
        Swing.installOverlayFocusListener(overlayLanbevioRate2);
        costManager.setRateOverlays(
                overlayLanbevioRate,
                lanbevioRateHint,
                lanbevioCurrentRate,
                overlayLanbevioRate2,
                nationalCurrency);
        // Cost rows are built from the parent's country and both documents before any listener is
        // set, so building them does not call back into this panel.
        costManager.createCostRows(parent.getCountry(), orderDoc, packageDoc);
        // Registered before fireCurrChanged, so any callback that fireCurrChanged makes to the
        // listener reaches this panel's currChanged.
        costManager.setCostChangeListener(this);
        costManager.fireCurrChanged();
        // The detailed cost mode is stored on the package document and chosen once at
        // construction. isCostDetailed reads it back from CostManager.
        costManager.setDetailedMode(packageDoc.getBoolean("detail_package_service_cost"));

        // Shows the state restored above on the state label and buttons before the panel is laid
        // out.
        updateState();
        // The advance-booking due label, date and time start hidden. toggleAdvanceBooking shows
        // them when the checkbox is ticked.
        advanceBookingControls().forEach(c -> c.setVisible(false));

        // The camp booking id is read only when the camp feature is on, so campBookingId stays 0
        // otherwise and no camp link is placed.
        if (featuringCamp) {
            campBookingId = orderDoc.getInt("camp_program_booking");
        }
    }

    /**
     * Rebuilds the overlay and hint text for the first rate field from the Currency stored in its
     * "curr" client property. With that property unset nothing changes. When the second rate field
     * is not displayable, the overlay text is cleared and the hint gets the prefix. Example for a
     * currency whose adjacent symbol is X: a defined rate shows "1X = " in the overlay when two
     * rates are shown, or in the hint when only one is.
     */
    private void updateRateLabel() {
        // updateExchangeRates stores the currency here only in the single-currency case, so in the
        // two-currency case this method leaves the labels alone.
        Currency curr = (Currency)lanbevioRateCurr.getClientProperty("curr");
        if (null != curr) {
            // isDisplayable is false when the component is not part of a displayable hierarchy.
            // Here it tells whether the second rate field is part of the shown layout.
            boolean rate2Hidden = !lanbevioRate2.isDisplayable();
            if (lanbevioRate.isDefined()) {
                lanbevioRateCurr.setText(rate2Hidden ? "" : ("1" + curr.adjacentSymbol() + " = "));
            } else {
                lanbevioRateCurr.setText(rate2Hidden ? "" : curr.symbol());
            }
            // With a single rate field the "1X = " prefix moves into the separate hint label
            // beside the field.
            if (rate2Hidden) {
                lanbevioRateHint.setText("1" + curr.adjacentSymbol() + " = ");
            }
        }
    }

    /**
     * Adapter that CostManager calls back on. It routes form updates, rate refreshes, width
     * changes, amounts-mode changes and description requests to this panel.
     */
    private CostManager.Pack createCostUpdateListener() {
        return new CostManager.Pack() {
            @Override
            public void update() {
                updateForm();
            }

            @Override
            public void updateExchangeRates() {
                PackagePanel.this.updateExchangeRates();
            }

            // Column 3 of the outer form is the cost panel column built in buildPackage, so this
            // widens or narrows that column when detailed mode switches. It needs buildPackage to
            // have created form.
            @Override
            public void setWideMode(boolean wide) {
                int width = costPanelWidth(wide);
                form.setColumnSpec(3, width + "px");
            }

            // The supplier-paid percent label is shown only in NetCost mode. In the other modes
            // updateSuplierPaymentInfo treats the deposit as separate and hides the supplier debt
            // amounts.
            @Override
            public void lanbevioAmountsModeChanged() {
                boolean hideSupplierPayment = costManager.getLanbevioAmountsMode() ==
                        LanbevioAmountsMode.NetCost;
                paidToSupplierPercent.setVisible(hideSupplierPayment);
                updateSuplierPaymentInfo();
            }

            @Override
            public String getPackageDescription() {
                return PackagePanel.this.getPackageDescription();
            }
        };
    }

    /**
     * Cost panel width is a fixed 332 px scaled by font size plus the description column width.
     * With the base font and a narrow description, for example, that is 332 plus the rw-adjusted
     * 122.
     */
    private int costPanelWidth(boolean wide) {
        return Swing.scaleByFontSize(332, baseFontSize) + costDescWidth(wide);
    }

    /**
     * The description column is 200 px in wide mode and 122 px otherwise, both scaled by the base
     * font size and then passed through rw.
     */
    private int costDescWidth(boolean wide) {
        int wideWidth = Swing.scaleByFontSize(200, baseFontSize);
        int narrowWidth = Swing.scaleByFontSize(122, baseFontSize);
        return wide ? rw(wideWidth) : rw(narrowWidth);
    }

    /**
     * Passes the width and this panel's formWidth to FormUtils.rw.
     */
    private int rw(int width) {
        return FormUtils.rw(width, formWidth);
    }

    /**
     * Builds the two-column panel: the service list on the left and a scrollable cost form on the
     * right. It also wires the prepayment field to the composite cost. Must run before restore or
     * createNewTour add services, since those add rows to the layout form created here. It also
     * creates costForm, which the row-visibility methods check for null.
     */
    public FormBuilder buildPackage() {
        // Creates topSuppliers and loads the combo contents, both of which the rows below place
        // into the form.
        initControls();
        final String gap = "6px";
        final String num110 = "fill:" + Swing.scaleByFontSize(110, baseFontSize) + "px";
        final String smallGap = "2px";
        final String num54 = "fill:" + Swing.scaleByFontSize(54, baseFontSize) + "px";
        final String mediumGap = "16px";
        final String smallGap2 = "4px";
        final String num30 = "left:" + Swing.scaleByFontSize(30, baseFontSize) + "px";
        // The cost form has nine columns: description, gap, amount, small gap, currency, medium
        // gap, amount, small gap, and a narrow trailing column. The description width follows the
        // current detailed mode.
        final String extraSpanDesc = "right:" + costDescWidth(isCostDetailed()) + "px";
        String fmt1 = Joiner.on(",").join(extraSpanDesc, gap, num110, smallGap, num54, mediumGap, num110, smallGap2,
                num30);

        // Kept in costForm so that later calls can show or hide whole rows by one of their
        // components.
        costForm = new FormBuilder(fmt1);
        FormBuilder c = costForm;
        c.usePreciseLayout();
        c.useEmptyBorder();
        // The supplier row spans four columns. The lookup grows to fill the space and the
        // top-suppliers and online buttons sit after it.
        c.complexFieldSpan(createLabel("label.supplier"), 4,
                FormBuilder.grow(supplier),
                FormBuilder.combine(topSuppliers.getTopButton(), ComponentBar.bar(onlineButton, onlineOrderButton)));
        // When the property editor has a popup, the confirmation row also carries its button, and
        // the confirmation date is given a fixed scaled width of 85.
        if (propertyEditor.hasPopup()) {
            c.complexFieldSpan(confirmationNumberLabel, 4,
                    FormBuilder.grow(confirmationNumber),
                    createLabel("label.confirmationDate"),
                    Swing.setScaledWidth(this.flightConfirmationDate, 85, baseFontSize),
                    FormBuilder.UNRELATED_GAP,
                    Swing.setWidth(spoNumber, Swing.scaleByFontSize(57, baseFontSize)),
                    FormBuilder.UNRELATED_GAP,
                    propertyEditor.getPropertyButton());
        } else {
            c.complexFieldSpan(confirmationNumberLabel, 4,
                    FormBuilder.grow(confirmationNumber),
                    createLabel("label.confirmationDate"),
                    flightConfirmationDate,
                    FormBuilder.UNRELATED_GAP,
                    Swing.setWidth(spoNumber, Swing.scaleByFontSize(57, baseFontSize)));
        }
        // Embedded order properties get their own row, labelled with the first embedded property's
        // label.
        if (propertyEditor.isProvided() && propertyEditor.hasEmbedded()) {
            c.complexFieldSpan(propertyEditor.getFirstEmbeddedPropLabel(), 4, propertyEditor.getEmbeddedPanel());
        }
        // The column is moved forward and then back so the advance-booking bar sits under the
        // fields and not under the labels, and the next row starts in the label column again.
        c.nextColumn();
        c.field(ComponentBar.of(
                advanceBooking, 5,
                advanceBookingDueLabel, 5, advanceBookingDue, advanceBookingDueTime
        ), 4);
        c.prevColumn();
        c.nextRow();
        // supplierInvoicePanel starts with just the add button. outputSupplierInvoices later
        // rebuilds it with invoice buttons before that button.
        c.field(MyLabel.create(Dict.$("lanbevioInvoices")), supplierInvoicePanel, 4);
        c.setRowGap("8px");
        // CostManager writes its cost rows into this same builder, between the header rows above
        // and the totals rows below.
        costManager.setFormBuilder(c);
        costManager.checkLanbevioAmountsMode();
        costManager.output();
        costManager.updateCostDescription(getPackageDescription());

        // A prepayment amount can be derived only when the total cost is in exactly one currency.
        // For example, a cost of 1000 in one currency gives 1000. Mixed currencies give ZERO and
        // count as empty, as does a zero total.
        prepayment.setValueProvider(new PercentableCurrencyField.ValueProvider() {
            @Override
            public Money getAmount() {
                CompositeAmount compositeCost = costManager.getCompositeCost();
                if (1 == compositeCost.currencies().size())
                    return Money.valueOf(compositeCost.amount(compositeCost.currencies().iterator().next()));
                else
                    return Money.ZERO;
            }

            @Override
            public boolean isEmpty() {
                CompositeAmount compositeCost = costManager.getCompositeCost();
                return 1 != compositeCost.currencies().size()
                        || compositeCost.isZero();
            }
        });
        // After a value is set, the prepayment currency follows the single cost currency. With
        // several currencies the combo keeps its current choice.
        prepayment.onValueSet(() -> {
            Collection<Currency> currencies = costManager.getCompositeCost().currencies();
            if (1 == currencies.size()) {
                prepaymentCurr.setID(currencies.iterator().next().getId());
            }
        });

        // The real row indexes of the total and debt rows are saved so the multi-currency detail
        // labels can be added into those rows after the form is finished.
        final int totalRow = c.getCurrentRealRow();
        c.firstColumn();
        c.field(clientTotalLabel);
        c.nextColumn();
        c.setCellAlignment(CellConstraints.RIGHT, CellConstraints.DEFAULT);
        c.field(clientGrandTotal);
        c.nextColumn();
        c.compositeFieldSpan(1, 4, clientGrandTotalCurr);
        c.firstColumn();
        c.field(createLabel("label.paid"));
        c.nextColumn();
        c.setCellAlignment(CellConstraints.FILL, CellConstraints.DEFAULT);
        c.field(clientPaidPercent);
        c.skipColumns(2);
        c.nextRow();

        // The supplier-paid percent sits on its own row. updatePaidRowVisiblity hides that row
        // whenever both percents read "0".
        c.setCellAlignment(CellConstraints.FILL, CellConstraints.DEFAULT);
        c.field(paidToSupplierPercent);

        // The client debt row is also the row updateDebtRowVisiblity toggles through clientDebt.
        final int debtRow = c.getCurrentRealRow();
        c.firstColumn();
        c.field(clientDebtLabel);
        c.nextColumn();
        c.setCellAlignment(CellConstraints.RIGHT, CellConstraints.DEFAULT);
        c.field(clientDebt);
        c.nextColumn();
        c.nextRow();
        c.compositeFieldSpan(1, 4, clientDebtCurr);
        c.nextColumn();
        c.setCellAlignment(CellConstraints.RIGHT, CellConstraints.DEFAULT);
        c.field(debtToSupplier);
        c.nextColumn();
        c.skipRows(2);
        c.field(debtToSupplierCurr);

        c.gapRow();
        c.firstColumn();
        c.compositeField(FormBuilder.GLUE, createLabel("label.prepayment"), 0, prepaymentDate);
        c.nextColumn();
        c.field(prepayment);
        c.nextColumn();
        c.field(Curr.setCurrencyComboboxWidth(prepaymentCurr));
        c.nextColumn();
        c.compositeFieldSpan(2, Swing.setWidth(lanbevioPrepaymentPercent, 40), 1,
                lanbevioPrepaymentPercentButton, 3,
                createLabel("label.until"), 0, lanbevioPrepaymentDate);

        c.firstColumn();
        c.compositeField(FormBuilder.GLUE, createLabel("label.paymentDate"));
        c.nextColumn();
        c.compositeField(paymentDate);

        c.skipColumns(2);
        c.compositeFieldSpan(2, 23, hundredPercentLabel, 6, fullPaymentUntil, 0, lanbevioPaymentDate);

        c.gapRow();
        c.firstColumn();
        c.field(invoiceButtonBar);
        c.nextColumn();
        c.compositeFieldSpan(2, Swing.clipToComboboxAndShrink(showClientPaymentsButton), 3, calcButton);
        c.skipColumns(2);
        c.compositeFieldSpan(2, Swing.clipToComboboxAndShrink(showPaymentsButton));

        // Taking the panel finishes the builder's layout. The addComponent calls after it place
        // components by absolute row and column.
        JPanel costPanel = c.getPanel();

        // Lets CostManager finish its totals before the detail labels are overlaid on the saved
        // total and debt rows.
        costManager.postOutputTotals();
        c.addComponent(totalRow, 3, 3, clientGrandTotalDetailed);
        c.addComponent(debtRow, 3, 3, clientDebtDetailed);
        c.addComponent(debtRow, 7, 3, debtToSupplierDetailed);

        // The referrer commission row starts hidden. showReferrerCommission and
        // hideReferrerCommission toggle it later.
        c.setRowVisibleWithComponent(costManager.referrerCommission, false);

        SimpleScrollPane costScroll = new SimpleScrollPane(costPanel);
        costScroll.setBorder(BorderFactory.createEmptyBorder());

        // The third column width must match what Pack.setWideMode later writes with
        // setColumnSpec(3, ...).
        String fmt = "fill:200dlu:grow, 10px, " + costPanelWidth(isCostDetailed()) + "px";
        form = new FormBuilder(fmt);
        form.usePreciseLayout();
        form.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
        // Service panel on the left, cost scroll on the right, each in one cell.
        form.panel(createServicePanel(), 1, 1);
        form.nextColumn();
        form.panel(costScroll, 1, 1);
        return form;
    }

    /**
     * Builds the service list: a bar with the add button, state buttons and state label, an
     * optional camp link, and the scrollable service form. The service form is registered with
     * layout starting at row 1, so each added service gets its rows there.
     */
    private JPanel createServicePanel() {
        FormBuilder sb = new FormBuilder("8px, 0px, right:" + Swing.scaleByFontSize(85) + "px, 3px, " +
                "fill:100dlu:grow,2px,14px, 2px, pref ");
        sb.emptyBorder();
        sb.usePreciseLayout();

        // The service rows begin at row 1 of the service form and use its nine-column spec.
        layout.setStartRow(1);
        layout.setForm(sb);
        Swing.clipToComboboxAndShrink(addPackageServicesButton);
        Swing.clipToComboboxAndShrink(confirmedButton);
        Swing.clipToComboboxAndShrink(bookedButton);
        Swing.clipToComboboxAndShrink(documentsReady);
        Swing.clipToComboboxAndShrink(documentsGiven);
        FormBuilder p = new FormBuilder("fill:200dlu:grow");
        p.useEmptyBorder();
        p.usePreciseLayout();
        p.compositeField(
                addPackageServicesButton,
                FormBuilder.GLUE,
                documentsReady,
                documentsGiven,
                confirmedButton,
                bookedButton,
                FormBuilder.UNRELATED_GAP,
                stateLabel,
                chooseStateButton
        );
        // Adds a row only for a camp booking that has booking info, so an unknown booking adds
        // nothing.
        placeCampBookingLink(p);

        p.setRowGap("3px");
        // The service form is scrolled and its scroll pane is saved for addPackageService to use.
        p.panel(serviceScroll = new MyScrollPane(sb.getPanel(), false));
        return p.getPanel();
    }

    /**
     * Adds a link row for the order's camp booking. Clicking it loads the booking and opens its
     * form. A booking that no longer loads opens nothing, and SQL errors are only logged.
     */
    private void placeCampBookingLink(FormBuilder p) {
        if (this.featuringCamp && this.campBookingId != 0) {
            CampDao campDao = new CampDao();
            Optional<String> text = campDao.getBookingInfo(campBookingId, conn);
            if (text.isPresent()) {
                // The booking is loaded at click time, not when the link is built, so the form
                // opens with current data.
                MyLinkButton b = Swing.linkButton(text.get(), () -> {
                    try {
                        CampBookingDao dao = new CampBookingDao();
                        dao.load(campBookingId, conn)
                                .ifPresent(fb -> {
                                    FastFormContext context = FastFormContext.context(null, fb);
                                    context.setId(campBookingId);
                                    FormManager.open("camp_program_bookings", campBookingId, context);
                                });
                    } catch (SQLException e) {
                        Log.write(e);
                    }
                });
                p.compositeField(b);
            }
        }
    }

    @Override
    public DocumentList getPropertyTable() {
        return parent.getPropertyTable();
    }

    public Collection<Cost> getNetCosts() {
        return costManager.getNetCosts();
    }

    private void addServiceToForm(PackageService s) {
        layout.addService(s);
    }

    /**
     * Fills a new package with the standard service set from getTourServices, then draws it and
     * starts the listeners. It is the counterpart of restore for a package with no stored
     * services.
     */
    public void createNewTour() {
        for (OrderServiceType t : getTourServices()) {
            addService(t);
        }
        // layout receives the detailedFlight holder after the services are added and before
        // layout.update draws them.
        layout.setDetailedFlight(detailedFlight);
        layout.update();
        updateState();
        initControlsAfterRestoring();
    }

    /**
     * Loads the stored package: field values and services from persistence, then cost bindings,
     * exchange rates and properties. initControlsAfterRestoring comes after the restore steps, so
     * the values loaded here do not trigger rate or supplier change handling.
     */
    public void restore() {
        List<PackageService> services = persistence.restore(
                supplier, confirmationNumber, flightConfirmationDate,
                spoNumber,
                prepayment, prepaymentCurr, prepaymentDate,
                paymentDate, detailedFlight, onlineOrderUrl,
                lanbevioPrepaymentDate, lanbevioPaymentDate,
                lanbevioPrepaymentPercent,
                flightCountryProvider,
                countryProvider,
                advanceBooking,
                advanceBookingDueLabel,
                advanceBookingDue,
                advanceBookingDueTime);
        // Each restored service is added to layout first, so the cost binding below can match
        // costs to services that are already in place.
        services.forEach(this::addServiceToForm);
        costManager.bindServicesToCosts(services);
        costManager.attachCostDescriptionUpdater(services);
        // Runs after the services are bound, but its field values are set before any rate change
        // listener exists.
        persistence.restoreExchangeRates(lanbevioRate, lanbevioRate2);
        persistence.restoreProperties(orderPropertySync);

        layout.setDetailedFlight(detailedFlight);
        layout.update();
        updateFocusPolicy();
        updateOnlineOrderButtonIcon();
        // Attaches the rate and supplier listeners and refreshes rates and online buttons once
        // from the restored values.
        initControlsAfterRestoring();
        updateSupplierInvoices();
    }

    /**
     * Writes the panel state into the documents the caller supplies: the package fields, the
     * exchange rates, then the costs. save does the same work against the documents held by
     * persistence.
     */
    public void flush(Document packageDoc,
                      Document orderDoc,
                      Map<PackageService, Document> packageServiceDocs) {
        persistence.flush(getPackageServices(),
                supplier, state, confirmationNumber, flightConfirmationDate,
                spoNumber,
                advanceBooking,
                advanceBookingDue,
                advanceBookingDueTime,
                prepayment,
                prepaymentCurr, prepaymentDate, paymentDate,
                detailedFlight, onlineOrderUrl,
                lanbevioPrepaymentDate, lanbevioPaymentDate,
                lanbevioPrepaymentPercent,
                isCostDetailed(),
                orderDoc, packageServiceDocs);
        persistence.flushExchangeRates(lanbevioRate, lanbevioRate2, orderDoc);

        costManager.flushCosts(packageDoc, orderDoc);
    }

    /**
     * Like flush, but it targets persistence's own service, order and service-document map, and it
     * also syncs order properties.
     */
    public void save() {
        persistence.flush(getPackageServices(),
                supplier, state, confirmationNumber, flightConfirmationDate,
                spoNumber,
                advanceBooking,
                advanceBookingDue,
                advanceBookingDueTime,
                prepayment,
                prepaymentCurr, prepaymentDate, paymentDate,
                detailedFlight, onlineOrderUrl,
                lanbevioPrepaymentDate, lanbevioPaymentDate,
                lanbevioPrepaymentPercent,
                isCostDetailed(),
                persistence.service, persistence.packageServiceDocuments);
        persistence.flushExchangeRates(lanbevioRate, lanbevioRate2, persistence.service);
        persistence.syncProperties(orderPropertySync);
        costManager.flushCosts(persistence.order, persistence.service);
    }

    /**
     * Passes the current services to persistence so their tourist lists match the order's tourist
     * table.
     */
    public void syncTourists() {
        persistence.syncTourists(getPackageServices());
    }

    private Component createLabel(String key) {
        return Resources.createLabel(key, PackagePanel.class);
    }

    /**
     * Sets up the controls that need the connection or the parent's countries. The supplier lookup
     * and top-supplier list are loaded, the prepayment currency defaults to the national currency,
     * the online buttons get icons, menus and compact sizes, and the percent menu is wired. Called
     * only from buildPackage.
     */
    private void initControls() {
        lanbevioRate.setPrecision(4);
        lanbevioRate2.setPrecision(4);
        clientPaidPercent.setHorizontalAlignment(JLabel.RIGHT);
        supplier.init(conn, "contractors", "[name]");
        // Top suppliers are those in view_count_suppliers for package services in the parent's
        // countries, sorted by their count in descending order.
        SqlSelect select = new SqlSelect("view_count_suppliers", conn);
        select.select("supplier");
        select.select("supplier.name");
        select.condition("country", parent.getCountryIds());
        select.condition("service_type", OrderServiceType.Package);
        select.orderByDesc("count");
        topSuppliers = new TopItems(select, "supplier", "supplier.name", supplier);
        prepaymentCurr.load("currencies", conn);
        // The national currency is the default until restore or the prepayment value handler sets
        // another.
        prepaymentCurr.setID(Configuration.getNationalCurrencyId());
        onlineButton.setToolTipText(getText("hint.goToOnline"));
        onlineOrderButton.setToolTipText(getText("hint.goToOnlineOrder"));
        onlineOrderButton.setFocusable(false);
        updateOnlineOrderButtonIcon();
        onlineButton.setMargin(new java.awt.Insets(2, 3, 1, 2));
        // Both online buttons keep their preferred width but lose 3 px of height, so they fit in
        // the supplier row.
        onlineButton.setPreferredSize(new java.awt.Dimension(
                (int)(onlineButton.getPreferredSize().getWidth()),
                (int)(onlineButton.getPreferredSize().getHeight()) - 3));
        onlineOrderButton.setMargin(new java.awt.Insets(1, 2, 0, 1));
        onlineOrderButton.setPreferredSize(new java.awt.Dimension(
                (int)(onlineOrderButton.getPreferredSize().getWidth()),
                (int)(onlineOrderButton.getPreferredSize().getHeight()) - 3));

        // The order button's right-side drop-down offers URL editing, while a plain click on it
        // goes to the URL or asks for one.
        JPopupMenu ddMenu = Swing.createMenu(Resources.getAction("editOnlineOrderUrl", this));
        Swing.attachDropDownMenuToRightButton(ddMenu, onlineOrderButton);

        // Choosing 50% or 100% from this menu writes the whole-number value into the supplier
        // prepayment percent field.
        JPopupMenu percentsMenu = Swing.createMenu(
                PrepaymentPercent.values(),
                e -> {
                    PrepaymentPercent percent = (PrepaymentPercent)(e.getSource());
                    lanbevioPrepaymentPercent.setInt(percent.value);
                });
        // A zero percent is shown as blank.
        lanbevioPrepaymentPercent.hideZero();
        lanbevioPrepaymentPercentButton.setButtonStyle(0);
        lanbevioPrepaymentPercentButton.addMouseListener(new MouseAdapter() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void mouseClicked(MouseEvent e) {
                if (Swing.isSourceEnabled(e)) {
                    // An empty menu is not shown at all.
                    if (percentsMenu.getSubElements().length == 0) return;
                    Swing.showMenuDown(percentsMenu, e);
                }
            }
        });
        // Each text change of the percent field re-checks whether it reads exactly "100". For
        // example, "100" hides the remaining-payment date controls, and "50" shows them again.
        Swing.installChangeListener(lanbevioPrepaymentPercent,
                s -> updateFullPaymentControls("100".equals(s)));
    }

    /**
     * For full payment the separate final-payment label and date are hidden. If only a payment
     * date was set, it moves into the prepayment date so the deadline is kept.
     */
    private void updateFullPaymentControls(boolean fullPayment) {
        hundredPercentLabel.setVisible(!fullPayment);
        fullPaymentUntil.setVisible(!fullPayment);
        lanbevioPaymentDate.setVisible(!fullPayment);
        // Copies only when the prepayment date is empty, so a date the user already entered is not
        // overwritten.
        if (fullPayment && lanbevioPaymentDate.getDate() != null
                && lanbevioPrepaymentDate.getDate() == null) {
            lanbevioPrepaymentDate.setDate(lanbevioPaymentDate.getDate());
        }
    }

    public Date getLanbevioPrepaymentDate() {
        return lanbevioPrepaymentDate.getDate();
    }

    public Date getLanbevioPaymentDate() {
        return lanbevioPaymentDate.getDate();
    }

    public int getLanbevioPrepaymentPercent() {
        return lanbevioPrepaymentPercent.getInt();
    }

    public void setReferrerCommissionPercent(Money percent) {
        costManager.setReferrerCommissionPercent(percent);
    }

    public void showCommissionLabel(boolean showCommisionLabel) {
        costManager.setShowCommissionLabel(showCommisionLabel);
    }

    public Optional<BigDecimal> getReferrerCommission() {
        return costManager.getReferrerCommission();
    }

    public int getReferrerCurr() {
        return costManager.getReferrerCurr();
    }

    public void showReferrerCommission() {
        costForm.setRowVisibleWithComponent(costManager.referrerCommission, true);
    }

    public void hideReferrerCommission() {
        costForm.setRowVisibleWithComponent(costManager.referrerCommission, false);
    }

    public void formWidthChanged(int width) {
        for (PackageService s : this.services()) {
            s.formWidthChanged(width);
        }
    }

    private Iterable<PackageService> services() {
        return layout.getServices();
    }

    public PackageState getState() {
        return state;
    }

    /**
     * Empty unless the checkbox is ticked. When it is ticked, the due date and time can each still
     * be absent.
     */
    public Optional<AdvanceBooking> getAdvanceBooking() {
        if (advanceBooking.isSelected()) {
            OptDate date = advanceBookingDue.getOptDate();
            Optional<LocalTime> time = advanceBookingDueTime.getLocalTime();
            return Optional.of(new AdvanceBooking(date, time));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Presets for the supplier prepayment percent menu. toString gives the menu text, for example
     * "50%".
     */
    private enum PrepaymentPercent {
        Fifty(50), Hundred(100);

        public final int value;

        PrepaymentPercent(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value + "%";
        }
    }

    /**
     * The blue icon marks a package that has a stored online order URL. The plain icon marks a
     * null or empty URL.
     */
    private void updateOnlineOrderButtonIcon() {
        String icon = "document-globe.png";
        if (onlineOrderUrl.getValue() != null && !onlineOrderUrl.getValue().isEmpty())
            icon = "blue-document-globe.png";
        onlineOrderButton.setIcon(new ImageIcon("images/icons/" + icon));
    }

    /**
     * Attaches the listeners that keep rates, totals and online buttons current, then refreshes
     * once. Called at the end of both restore and createNewTour.
     */
    private void initControlsAfterRestoring() {
        lanbevioRate.addChangeListener(e -> {
            rateChanged();
            // Clearing the first rate field asks for a new suggested internal rate. Typing a value
            // does not.
            if (e.getSource() == lanbevioRate && lanbevioRate.isUndefined())
                updateInternalRate();
        });
        lanbevioRate2.addChangeListener(e -> rateChanged());
        // A new supplier can change the rate fields, which online buttons are shown, and the
        // supplier's internal rate.
        supplier.addChangeListener(e -> {
            updateExchangeRates();
            updateOnlineButtons();
            updateInternalRate();
        });
        updateExchangeRates();
        updateOnlineButtons();
    }

    /**
     * Top suppliers are offered only while none is chosen. The go-to-online button appears only
     * when there is a supplier and no order URL, and the order button whenever there is a
     * supplier.
     */
    private void updateOnlineButtons() {
        boolean supplierSelected = this.supplier.isSelected();
        topSuppliers.getTopButton().setVisible(!supplierSelected);
        onlineButton.setVisible(supplierSelected && onlineOrderUrl.getValue().isEmpty());
        onlineOrderButton.setVisible(supplierSelected);
    }

    /**
     * Any rate edit recomputes each amount that is shown in the national currency, then tells the
     * parent.
     */
    private void rateChanged() {
        supplierDebtCurrSwitch.update();
        supplierTotalCurrSwitch.update();
        clientDebtCurrSwitch.update();
        clientTotalCurrSwitch.update();
        parent.rateChanged();
    }

    /**
     * Adds the standard tour services in one step. When invoked from a button, that button is
     * disabled afterwards. A null event, as from a direct call, disables nothing.
     */
    @Action
    public void addTour(ActionEvent e) {
        for (OrderServiceType t : getTourServices()) {
            addService(t);
        }
        layout.update();
        updateForm();
        updateFocusPolicy();
        if (e != null) ((javax.swing.JButton)e.getSource()).setEnabled(false);
    }

    /**
     * form is null before buildPackage, but the parent is still asked to resize.
     */
    private void updateForm() {
        if (form != null) {
            form.repaint();
        }
        parent.resizeRequired();
    }

    /**
     * Adds one service of the chosen type, refreshes costs or the form, and scrolls the service
     * list to the new row. Bus services are refused in the free edition, with a message anchored
     * at the booked button.
     */
    private void addPackageService(OrderServiceType type) {
        if (type == OrderServiceType.Bus && AppCore.isFree()) {
            Dialogs.message(Dict.$("msg.busServiceNotAvailableInFreeEdition"), bookedButton);
            return;
        }
        PackageService service = addService(type);
        layout.update();
        // In detailed cost mode each service has its own cost rows, so those rows are rebuilt.
        // Otherwise a repaint and resize is enough.
        if (costManager.isDetailedCostMode()) {
            costManager.showServiceCosts();
        } else {
            updateForm();
        }
        updateFocusPolicy();
        // Scrolls so a one-pixel rectangle just below the new service's name field is visible,
        // which brings the new row into view.
        serviceScroll.getViewport().scrollRectToVisible(
                new Rectangle(0, service.name.getY() + service.name.getHeight(),
                        1, 1));
    }

    /**
     * Creates a service with defaults based on the existing services, then adds it to layout.
     */
    private PackageService addService(OrderServiceType type) {
        PackageService service = createNewPackageService(type, flightCountryProvider);
        addServiceToForm(service);
        return service;
    }

    /**
     * Creates a service from persistence and fills in defaults. Dates start from the tour dates
     * and depend on the type and on the services already present. The service gets all current
     * tourists, each with an empty seat, and the parent's countries. Nights are set only when both
     * dates are known.
     */
    private PackageService createNewPackageService(OrderServiceType type, CountryProvider flightProvider) {
        PackageService service = persistence.createNewPackageService(type, flightProvider, countryProvider);
        Date startDate = parent.getTourStart();
        Date endDate = parent.getTourEnd();
        List<Tourist> tourists = createTouristsForNewPackageService();
        ArrayList<Tourist> displayedTourists = Lists.newArrayList(tourists);
        // A new flight gets flight class id 1, and its dates come from getFlightDates.
        if (service.type == OrderServiceType.Flight) {
            ((FlightService)service).flightClass.setID(1);
            Date[] dates = getFlightDates();
            startDate = dates[0];
            endDate = dates[1];
        } else if (service.type == OrderServiceType.Hotel) {
            Date[] dates = getHotelDates();
            startDate = dates[0];
            endDate = dates[1];
        } else if (service.type == OrderServiceType.Transfer) {
            // The second transfer, when one already exists, starts at the tour end. The transfer
            // type copies the last chosen type, or Collective for the first transfer.
            int transferCount = getTransferCount();
            // For example, with one transfer already present, the new one is the second and is
            // dated at the tour end.
            if (transferCount == 1) startDate = parent.getTourEnd();
            TransferTypes type1 = TransferTypes.Collective;
            // getLastTransferType returns Undefined when no existing transfer has a type selected,
            // so that can override Collective.
            if (transferCount > 0) {
                type1 = getLastTransferType();
            }
            ((TransferService)service).type.setSelectedItem(type1);
        } else if (service.type == OrderServiceType.Train) {
            // The first train gets both dates set to the tour start. Later trains get both dates
            // set to the tour end. The bus branch below does the same.
            if (getTrainCount() == 0) {
                endDate = startDate;
            } else startDate = endDate;
        } else if (service.type == OrderServiceType.Bus) {
            if (getBusCount() == 0) {
                endDate = startDate;
            } else startDate = endDate;
        } else if (service.type == OrderServiceType.Insurance) {
            // The first insurance is set to Medical and the second to RefuseOfJourney. From the
            // third on, the service keeps its own default type.
            int count = getInsuranceCount();
            if (count == 0) {
                ((InsuranceService)service).type.setSelectedItem(InsuranceType.Medical);
            } else if (count == 1) {
                ((InsuranceService)service).type.setSelectedItem(InsuranceType.RefuseOfJourney);
            }
        }
        service.setDate(startDate);
        service.setTourists(displayedTourists, tourists,
                StreamUtils.map(displayedTourists, tourist -> new Seat(tourist, "")));

        // Nights come from DateUtil.delta0 of the end and start dates. A hotel that gets a null
        // end date from getHotelDates therefore keeps its default nights.
        if (startDate != null && endDate != null) {
            service.setNights(DateUtil.delta0(endDate, startDate));
        }

        service.setCountries(parent.getCountryIds());
        // A new service gets the cost description updater just as restored services do in restore.
        costManager.attachCostDescriptionUpdater(Collections.singletonList(service));
        return service;
    }

    /**
     * With no hotels yet, or when every hotel already covers the whole tour, a new hotel spans the
     * tour. Otherwise it starts where the last hotel (after sorting) ends, with no end date, but
     * only if that day is before the tour end; if not, both dates are left empty. Example: last
     * hotel on day 10 for 5 nights gives day 15, and a tour ending on day 20 gives a start of day
     * 15.
     */
    private Date[] getHotelDates() {
        List<HotelService> hotels = hotelServicesStream().sorted().collect(Collectors.toList());
        if (!hotels.isEmpty() && !allHaveTourDates(hotels)) {
            // add service after the last hotel
            HotelService last = hotels.get(hotels.size() - 1);
            OptDate date = OptDate.of(last.getDate()).add(last.getNights());
            OptDate tourEnd = DateUtils.toOptDate(parent.getTourEnd());
            if (date.isPresent() && tourEnd.isPresent() && date.isBefore(tourEnd))
                return new Date[]{ date.toJavaDate(), null };
            return new Date[]{ null, null };
        }
        return new Date[]{ parent.getTourStart(), parent.getTourEnd() };
    }

    /**
     * True only when both tour dates exist and every hotel checks in on the tour start and checks
     * out, after its nights, on the tour end. Missing tour dates give false.
     */
    private boolean allHaveTourDates(List<HotelService> hotels) {
        OptDate tourStart = OptDate.of(parent.getTourStart());
        OptDate tourEnd = OptDate.of(parent.getTourEnd());
        if (tourStart.isPresent() && tourEnd.isPresent()) {
            for (HotelService hotel : hotels) {
                OptDate checkIn = OptDate.of(hotel.getDate());
                OptDate checkOut = checkIn.add(hotel.getNights());
                boolean hasDates = checkIn.equals(tourStart) && checkOut.equals(tourEnd);
                if (!hasDates) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Without both tour dates, the tour dates are returned as they are. Otherwise the existing
     * flights' span (earliest departure, latest departure plus nights) is compared with the tour.
     * If flights start after the tour start, the new flight fills the gap from tour start to that
     * departure. If not, it runs from the end of the flights to the tour end. Example: tour on
     * days 1 to 8 and one flight on day 1 with 0 nights gives days 1 to 8.
     */
    private Date[] getFlightDates() {
        if (parent.getTourStart() == null ||
                parent.getTourEnd() == null) {
            return new Date[]{ parent.getTourStart(), parent.getTourEnd() };
        } else {
            common.date.Date tourStart = common.date.Date.of(parent.getTourStart());
            common.date.Date tourEnd = common.date.Date.of(parent.getTourEnd());
            common.date.Date flightStart = null,
                             flightEnd = null;
            // Flights without a date are skipped, so they do not affect the span.
            for (PackageService service : getPackageServices()) {
                if (service instanceof FlightService && service.getDate() != null) {
                    common.date.Date current = common.date.Date.of(service.getDate());
                    common.date.Date end = current.add(service.getNights());
                    if (flightStart == null) {
                        flightStart = current;
                        flightEnd = end;
                        continue;
                    }
                    if (current.soonerThan(flightStart))
                        flightStart = current;
                    if (end.laterThan(flightEnd))
                        flightEnd = end;
                }
            }
            common.date.Date start, end;
            // With no dated flight, the new flight takes the whole tour.
            if (flightStart == null) {
                start = tourStart;
                end = tourEnd;
            } else if (flightStart.laterThan(tourStart)) {
                start = tourStart;
                end = flightStart;
            } else {
                // Otherwise the new flight follows the latest existing flight end.
                start = flightEnd;
                end = tourEnd;
            }
            return new Date[]{ start.getDate(), end.getDate() };
        }
    }


    private int getTrainCount() {
        int count = 0;
        for (PackageService s : getPackageServices())
            if (s instanceof TrainService) count++;
        return count;
    }

    private int getBusCount() {
        int count = 0;
        for (PackageService s : getPackageServices())
            if (s instanceof BusService) count++;
        return count;
    }

    private int getInsuranceCount() {
        int count = 0;
        for (PackageService s : getPackageServices())
            if (s instanceof InsuranceService) count++;
        return count;
    }

    private int getTransferCount() {
        return getTransfers().size();
    }

    /**
     * Returns the type selected on the last transfer in list order that has one, or Undefined if
     * none has.
     */
    private TransferTypes getLastTransferType() {
        TransferTypes type = TransferTypes.Undefined;
        for (TransferService t : getTransfers()) {
            if (t.type.getSelected() != null) {
                type = t.type.getSelected();
            }
        }
        return type;
    }

    /**
     * Registers each tourist row of the parent with touristSync and returns the resulting Tourist
     * objects in table order.
     */
    private List<Tourist> createTouristsForNewPackageService() {
        List<Tourist> tourists = Lists.newArrayList();
        for (Document td : parent.getTouristTable()) {
            tourists.add(touristSync.add(td));
        }
        return tourists;
    }

    /**
     * Detailed flight mode puts two Flight entries in the template. Otherwise there is one. Each
     * is followed by a hotel, a transfer and an insurance.
     */
    private ImmutableList<OrderServiceType> getTourServices() {
        if (detailedFlight.getValue()) {
            return ImmutableList.of(
                    OrderServiceType.Flight,
                    OrderServiceType.Flight,
                    OrderServiceType.Hotel,
                    OrderServiceType.Transfer,
                    OrderServiceType.Insurance);
        } else {
            return ImmutableList.of(
                    OrderServiceType.Flight,
                    OrderServiceType.Hotel,
                    OrderServiceType.Transfer,
                    OrderServiceType.Insurance);
        }
    }

    /**
     * Returns the layout's ordered list. Callers here only iterate it, and the constructor's
     * CostManager supplier copies it.
     */
    public Collection<PackageService> getPackageServices() {
        return layout.getOrderedServices();
    }

    public Stream<HotelService> hotelServicesStream() {
        return getPackageServices().stream()
                .filter(s -> s instanceof HotelService)
                .map(s -> (HotelService)s);
    }

    public Collection<TransferService> getTransfers() {
        List<TransferService> t = Lists.newArrayList();
        for (PackageService s : getPackageServices()) {
            if (s instanceof TransferService) t.add((TransferService)s);
        }
        return t;
    }

    public void updateFocusPolicy() {
        parent.updateFocusSequence();
    }

    /**
     * Removes a service but keeps it on the undo stack. The row is removed from the layout and
     * persistence, the undo button is shown, and costs are refreshed the same way as in
     * addPackageService.
     */
    @Override
    public void removePackageService(PackageService service) {
        // The stack is created on the first removal, so undo must not be called before a removal.
        // The undo button stays hidden until then.
        if (removed == null)
            removed = new LinkedList<PackageService>();
        removed.push(service);
        layout.removeService(service);
        layout.update();
        persistence.removePackageService(service);
        // Shown on each removal. undo hides it again once the stack is empty.
        undoButton.setVisible(true);
        if (costManager.isDetailedCostMode()) {
            costManager.showServiceCosts();
        } else {
            updateForm();
        }
    }

    @Override
    public boolean isFlightDetailed() {
        return detailedFlight.getValue();
    }

    @Override
    public void setFlightDetailed(boolean flightDetailed) {
        this.detailedFlight.setValue(flightDetailed);
        flightDetailSwitched(flightDetailed);
    }

    public String getSupplier() {
        return supplier.getText();
    }

    @Action
    public void showAddServicesBar() {
        showAddServiceBar(addPackageServicesButton);
    }

    /**
     * Opens a popup of add-service buttons at the initiator's screen position, 2 px past its right
     * edge and level with its top.
     */
    public void showAddServiceBar(Component initiator) {
        JidePopup popup = new JidePopup();
        popup.getContentPane().add(createAddServiceButtons());
        popup.setOwner(initiator);
        Point point = initiator.getLocationOnScreen();
        popup.showPopup((int)point.getX() + initiator.getWidth() + 2, (int)point.getY());
    }

    /**
     * Shared by every panel. Each service type maps to its icon file, and a type with no entry
     * gets null from get, so its button shows only its label.
     */
    private static Swing.IconProvider iconProvider = Swing.iconProvider(PackagePanel.class, "resources/icons/");
    private static Map<OrderServiceType, ImageIcon> serviceIcons = ImmutableMap.<OrderServiceType, ImageIcon>builder()
            .put(OrderServiceType.Flight, iconProvider.icon("plane.png"))
            .put(OrderServiceType.Bus, iconProvider.icon("bus2.png"))
            .put(OrderServiceType.Train, iconProvider.icon("train.png"))
            .put(OrderServiceType.Hotel, iconProvider.icon("bed.png"))
            .put(OrderServiceType.Visa, iconProvider.icon("visa.png"))
            .put(OrderServiceType.Transfer, iconProvider.icon("bus.png"))
            .put(OrderServiceType.Insurance, iconProvider.icon("medkit.png"))
            .put(OrderServiceType.OtherService, iconProvider.icon("voucher.png"))
            .put(OrderServiceType.ExcursionTour, iconProvider.icon("university.png"))
            .build();

    /**
     * Builds one flat button per service type other than Package. Each click calls
     * addPackageService with that type. Buttons have a 7 px gap before each of them and a 10 px
     * gap at the end.
     */
    public ComponentBar createAddServiceButtons() {
        // Installations without a paid licence get text-only buttons.
        final boolean free = !AppCore.hasPaidLicense();
        List<JButton> buttons = Lists.newArrayListWithCapacity(OrderServiceType.allButPackage().size());
        for (final OrderServiceType t : OrderServiceType.allButPackage()) {
            JideButton button = new JideButton(t.label);
            if (!free) button.setIcon(serviceIcons.get(t));
            button.setButtonStyle(0);
            button.addActionListener(e -> addPackageService(t));
            buttons.add(button);
        }
        ComponentBar bar = new ComponentBar();
        bar.setBorder(BorderFactory.createEmptyBorder());
        for (JButton b : buttons) {
            bar.addGap(7);
            bar.addFixed(b);
        }
        bar.addGap(10);
        return bar;
    }

    public CostManager getCostManager() {
        return costManager;
    }

    /**
     * Called by CostManager when costs change. Supplier debt is recomputed before the parent is
     * told, so the parent sees current labels.
     */
    public void costChanged() {
        updateSuplierPaymentInfo();
        parent.costChanged();
    }

    /**
     * Called by CostManager when the set of cost currencies changes. The rate fields are rebuilt
     * first, then costs, and last the suggested internal rate, which depends on the new
     * currencies.
     */
    public void currChanged() {
        updateExchangeRates();
        costChanged();
        updateInternalRate();
    }

    /**
     * Matches the rate fields to the cost currencies. With none, both fields are cleared, unnamed
     * and hidden. With one, only the first field is used. With two or more, the first two
     * currencies get the two fields and any later currency gets none. A field keeps its value only
     * when its currency id is the same as before, and then CostManager refreshes its rates.
     */
    private void updateExchangeRates() {
        List<Currency> curr = costManager.getCurrencies();
        // Clearing the names makes getRateFieldCurrId return 0, so getRate returns null for every
        // currency.
        if (curr.isEmpty()) {
            lanbevioRate.setName("");
            lanbevioRate2.setName("");
            lanbevioRate.clear();
            lanbevioRate2.clear();
            overlayLanbevioRate.setVisible(false);
            overlayLanbevioRate2.setVisible(false);
            lanbevioRateLabel.setVisible(false);
        } else if (curr.size() == 1) {
            Currency c = curr.get(0);
            String id = "" + c.getId();
            // A change of currency drops the old rate, because it was entered for a different
            // currency.
            if (!id.equals(lanbevioRate.getName())) {
                lanbevioRate.clear();
            }
            lanbevioRate.setName(id);
            lanbevioRateLabel.setText(getRateLabel());
            overlayLanbevioRate.setVisible(true);
            lanbevioRateLabel.setVisible(true);
            lanbevioRateCurr.putClientProperty("curr", c);
            updateRateLabel();
            lanbevioRate2.setName("");
            lanbevioRate2.clear();
            overlayLanbevioRate2.setVisible(false);
        } else {
            // In the two-currency case each overlay shows only its currency symbol and the shared
            // label is hidden.
            Currency c = curr.get(0);
            Currency c2 = curr.get(1);
            String id = "" + c.getId();
            String id2 = "" + c2.getId();

            if (!id.equals(lanbevioRate.getName())) {
                lanbevioRate.clear();
            }
            if (!id2.equals(lanbevioRate2.getName())) {
                lanbevioRate2.clear();
            }
            lanbevioRate.setName(id);
            lanbevioRate2.setName(id2);
            lanbevioRateLabel.setText(getRateLabel());
            lanbevioRateLabel.setVisible(false);
            overlayLanbevioRate.setVisible(true);
            overlayLanbevioRate2.setVisible(true);
            lanbevioRateCurr.setText(c.symbol());
            lanbevioRateCurr2.setText(c2.symbol());
        }
        // Runs in all three cases, after the fields have their final names and values.
        costManager.updateRates();
    }

    private String getRateLabel() {
        return rateLabelText;
    }

    /**
     * Supplier debt is the net cost minus what was paid to the supplier. In any mode other than
     * NetCost the deposit counts as separate, so the debt amounts and the paid percent are hidden.
     * With more than one debt currency the percent is left-aligned so the detail text has room.
     */
    public void updateSuplierPaymentInfo() {
        CompositeAmount value = costManager.getCompositeNetCost().subtract(paidToSupplier);
        // This is the same condition Pack.lanbevioAmountsModeChanged uses, so the percent label's
        // visibility agrees between both paths.
        boolean separateDeposit = costManager.getLanbevioAmountsMode() !=
                                  LanbevioAmountsMode.NetCost;
        updateCombinedAmounts(
                value,
                debtToSupplier,
                debtToSupplierCurr,
                debtToSupplierDetailed,
                separateDeposit);
        updatePaidRowVisiblity();
        paidToSupplierPercent.setHorizontalAlignment(
                value.getCurrencies().size() <= 1 ? JLabel.RIGHT : JLabel.LEFT);
        paidToSupplierPercent.setVisible(!separateDeposit);
    }

    /*
     * The amount and currency labels are visible only when there is no separate deposit
     * and the `amount` has at most one currency.
     * The `other` label is visible only when there is no separate deposit
     * and the `amount` has several currencies.
     * */
    private void updateCombinedAmounts(CompositeAmount amount,
                                       MyLabel amountLabel,
                                       MyLabel curr,
                                       MyLabel other,
                                       boolean separateDeposit) {
        // Fills one amount row. Zero currencies show "0" with no code. One currency shows its
        // formatted amount and code, for example 1200 in a single currency gives that formatted
        // amount and the currency's code. Several currencies show toString0 in the detail label.
        // Hidden labels are blanked first, but the one-currency branch still writes text into them
        // while they stay invisible.
        int size = amount.getCurrencies().size();
        boolean oneCurrency = size <= 1;
        boolean isAmountVisible = !separateDeposit && oneCurrency;
        boolean isOtherVisible = !separateDeposit && !oneCurrency;
        if (! isAmountVisible) {
            amountLabel.setText("");
            curr.setText("");
        }
        if (! isOtherVisible) other.setText("");
        amountLabel.setVisible(isAmountVisible);
        curr.setVisible(isAmountVisible);
        other.setVisible(isOtherVisible);
        // For the empty amount the text is "0", which matches the zero checks made elsewhere on
        // label text.
        if (oneCurrency) {
            if (size == 0) {
                amountLabel.setText("0");
                curr.setText("");
            } else {
                Currency c = amount.getCurrencies().get(0);
                amountLabel.setText(amount.formattedAmount(c));
                curr.setText(c.code);
            }
        } else { // multiple amounts
            other.setText(amount.toString0());
        }
    }

    /**
     * Supplier payments need a chosen supplier and a saved order. A failed or refused save opens
     * nothing, and SQL errors are only logged.
     */
    @Action
    public void showPayments() {
        if (supplier.isClear()) {
            Messenger.message(getText("message.selectSupplier"), form.getPanel());
            return;
        }
        try {
            // The parent saves first, so the payments window works on stored data.
            boolean ok = parent.save();
            if (ok) parent.showPackagePayments(this);
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * Only stores the new value. The debt labels change on the next updateSuplierPaymentInfo,
     * through costChanged or the currency switch.
     */
    public void setPaidToSupplier(CompositeAmount paidToSupplier) {
        this.paidToSupplier = paidToSupplier;
    }

    public void setPaidToSupplierPercent(BigDecimal percent) {
        paidToSupplierPercent.setText(formatPercent(percent));
        updatePaidRowVisiblity();
    }

    /**
     * Puts back the most recently removed service in the layout and persistence. Called only while
     * the undo button is visible, which means the stack is not empty.
     */
    public void undo() {
        PackageService service = removed.pop();
        addServiceToForm(service);
        layout.update();
        updateFocusPolicy();
        persistence.unremovePackageService(service);
        // Once the last removal is undone there is nothing left to undo.
        if (removed.isEmpty()) undoButton.setVisible(false);
        updateForm();
    }

    /**
     * Also pushes the package description into the cost rows each time the title is built. With a
     * supplier, the title becomes description, the "via" text and the supplier name, padded with
     * two spaces on each side.
     */
    public String getTabTitle() {
        String t = getPackageDescription();
        String title = t;
        costManager.updateCostDescription(t);
        if (!"".equals(getSupplier())) {
            StringBuilder sb = new StringBuilder();
            sb.append(t).append(" ");
            sb.append(getText("label.via"));
            sb.append(" ").append(getSupplier());
            title = sb.toString();
        }
        return addMargins(title);
    }

    /**
     * Chooses a text key from the service types. Only flights gives the flight key and only hotels
     * the hotel key. Flights and hotels together, or no services, give the tour key. Hotels with
     * other services give the ground key. Anything else gives the services key. Example: a hotel
     * plus a transfer gives the ground key.
     */
    private String getPackageDescription() {
        String tab = "tab.tour";
        if (!getPackageServices().isEmpty()) {
            boolean flightPresent = false;
            boolean hotelPresent = false;
            boolean onlyHotel = true;
            boolean onlyFlight = true;

            for (PackageService s : getPackageServices()) {
                if (s.type == OrderServiceType.Flight) {
                    flightPresent = true;
                    onlyHotel = false;
                } else if (s.type == OrderServiceType.Hotel) {
                    hotelPresent = true;
                    onlyFlight = false;
                } else onlyHotel = onlyFlight = false;
            }
            // onlyFlight is checked first, so it decides alone when all services are flights.
            if (onlyFlight) {
                tab = "tab.flight";
            } else if (onlyHotel) {
                tab = "tab.hotel";
            } else if (flightPresent && hotelPresent) {
                tab = "tab.tour";
            } else if (hotelPresent) {
                tab = "tab.ground";
            } else {
                tab = "tab.services";
            }
        }
        return getText(tab);
    }

    private String addMargins(String t) {
        StringBuilder sb = new StringBuilder();
        sb.append("  ").append(t).append("  ");
        return sb.toString();
    }

    public Date getPrepaymentDate() {
        return prepaymentDate.getDate();
    }

    public Date getPaymentDate() {
        return paymentDate.getDate();
    }

    public Optional<LocalDate> getPaymentLocalDate() {
        return paymentDate.getLocalDate();
    }

    /**
     * Focus order runs through each service's name and its type-specific fields, then the supplier
     * and confirmation fields, the cost fields when there are costs, and last the prepayment
     * amount and currency.
     */
    public Collection<JComponent> getFocusSequence() {
        List<JComponent> sequence = Lists.newArrayList();
        for (PackageService s : layout.getOrderedServices()) {
            sequence.add(s.name);
            if (s instanceof FlightService)
                sequence.addAll(((FlightService)s).getFieldSequence());
            if (s instanceof BusService)
                sequence.addAll(((BusService)s).getFieldSequence());
            else if (s instanceof HotelService) {
                HotelService h = (HotelService)s;
                sequence.add(h.mealPlan);
                sequence.add(h.location);
                sequence.add(h.accommodation);
                sequence.add(h.address);
            } else if (s instanceof TrainService) {
                TrainService t = (TrainService) s;
                sequence.add(t.trainClass);
                sequence.add(t.departure);
                sequence.add(t.arrival);
            }
        }
        sequence.add(supplier);
        sequence.add(confirmationNumber);
        sequence.add(flightConfirmationDate);
        sequence.add(spoNumber);
        // Cost fields are appended only when CostManager has cost rows.
        if (costManager.getCosts().size() > 0) {
            costManager.appendFocusSequence(sequence);
        }
        sequence.add(prepayment);
        sequence.add(prepaymentCurr);
        return sequence;
    }

    private static String getText(String key, Object... args) {
        return Resources.getText(key, PackagePanel.class, args);
    }

    public int getSupplierId() {
        return supplier.getCurrentObject() != null ? supplier.getID() : 0;
    }

    /**
     * Returns the rate typed for currency c when one of the two visible rate fields is named for
     * it. The first field is checked before the second. A currency with no field returns null, and
     * the field's value may itself be empty.
     */
    @Override
    public BigDecimal getRate(Currency c) {
        BigDecimal rate = null;
        int id1 = getRateFieldCurrId(lanbevioRate);
        if (id1 != 0 && id1 == c.getId()) {
            rate = lanbevioRate.getValue();
        } else {
            int id2 = getRateFieldCurrId(lanbevioRate2);
            if (id2 != 0 && id2 == c.getId()) {
                rate = lanbevioRate2.getValue();
            }
        }
        return rate;
    }

    /**
     * A field counts only when visible and named with a currency id. Otherwise 0 is returned, and
     * 0 never matches a currency here.
     */
    private int getRateFieldCurrId(CurrencyField field) {
        boolean defined = field.isVisible() && field.getName() != null && field.getName().length() > 0;
        return defined ? Integer.valueOf(field.getName()).intValue() : 0;
    }

    /**
     * Lets a click on an amount label toggle between the original currencies and a
     * national-currency total. The mode is kept in the label's IN_NATIONAL_CURRENCY client
     * property. Subclasses supply the amount, the conversion and the restore step. A failed
     * conversion restores the label and resets the mode. update is called after each rate change
     * so a converted label stays current.
     */
    private abstract class AmountCurrSwitch {
        protected final MyLabel amountField;

        protected AmountCurrSwitch(MyLabel a) {
            amountField = a;
            amountField.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    switchCurrency();
                }
            });
        }

        private boolean isInNationalCurrency() {
            return amountField.getClientProperty(IN_NATIONAL_CURRENCY) != null;
        }

        private void switchCurrency() {
            // A zero amount ignores the click, so it never enters national mode.
            if (getAmount().isZero()) return;
            boolean toNationalCurrency = ! isInNationalCurrency();
            makeSwitchTo(toNationalCurrency);
            if (toNationalCurrency) {
                calcAmountInNationalCurrency();
            } else {
                restoreAmount();
            }
        }

        /**
         * true stores the flag and null removes the client property, so isInNationalCurrency is a
         * plain presence test.
         */
        protected void makeSwitchTo(boolean toNationalCurrency) {
            amountField.putClientProperty(IN_NATIONAL_CURRENCY,
                    toNationalCurrency ? true : null);
        }

        protected abstract CompositeAmount getAmount();

        protected abstract void calcAmountInNationalCurrency();
        protected abstract void restoreAmount();

        /**
         * Only labels already shown in the national currency are recalculated. Labels in their
         * original currencies stay unchanged.
         */
        public void update() {
            if (isInNationalCurrency()) calcAmountInNationalCurrency();
        }
    }

    /**
     * Switches the client grand total in CostManager. The converted amount is formatted with two
     * decimals.
     */
    private class ClientTotalCurrSwitch extends AmountCurrSwitch {
        protected ClientTotalCurrSwitch() {
            super(costManager.clientTotal);
        }

        protected CompositeAmount getAmount() {
            return costManager.getCompositeCost();
        }

        /**
         * Conversion uses this panel as the RateProvider, so it depends on the typed rates. When
         * it is not defined, for example when a currency has no rate, the totals are redrawn and
         * the label goes back to normal mode.
         */
        protected void calcAmountInNationalCurrency() {
            Option<BigDecimal> converted = costManager.getCompositeCost()
                    .consolidateToNationalCurrency(PackagePanel.this, conn);
            if (converted.defined()) {
                amountField.setText(Curr.format(converted.value(), 2, false));
                costManager.clientTotalCurr.setText(Configuration.getNationalCurrencyCode());
            } else {
                costManager.updateTotals();
                makeSwitchTo(false);
            }
        }

        protected void restoreAmount() {
            costManager.updateTotals();
        }
    }

    /**
     * Switches CostManager's net total. It works like the client total switch but formats through
     * Curr.format with 0 as the second argument.
     */
    private class SupplierTotalCurrSwitch extends AmountCurrSwitch {
        protected SupplierTotalCurrSwitch() {
            super(costManager.netTotal);
        }

        protected CompositeAmount getAmount() {
            return costManager.getCompositeNetCost();
        }

        protected void calcAmountInNationalCurrency() {
            Option<BigDecimal> converted = costManager.getCompositeNetCost().
                    consolidateToNationalCurrency(PackagePanel.this, conn);
            if (converted.defined()) {
                amountField.setText(Curr.format(converted.value(), 0));
                costManager.netTotalCurr.setText(Configuration.getNationalCurrencyCode());
            } else {
                costManager.updateTotals();
                makeSwitchTo(false);
            }
        }

        protected void restoreAmount() {
            costManager.updateTotals();
        }
    }

    /**
     * Switches the client debt label, using the cost and payments last stored by
     * updateClientPaymentInfo.
     */
    private class ClientDebtCurrSwitch extends AmountCurrSwitch {
        protected ClientDebtCurrSwitch() {
            super(clientDebt);
        }

        @Override
        protected CompositeAmount getAmount() {
            // Uses the cached client amounts, which are empty composites until
            // updateClientPaymentInfo runs, so an early click sees zero and is ignored.
            return clientCost.subtract(clientPaid);
        }

        @Override
        protected void restoreAmount() {
            updateClientPaymentInfo(clientCost, clientPaid);
        }

        protected void calcAmountInNationalCurrency() {
            Option<BigDecimal> converted = clientCost.subtract(clientPaid).
                    consolidateToNationalCurrency(PackagePanel.this, conn);
            if (converted.defined()) {
                clientDebt.setText(Curr.format(converted.value(), 0));
                clientDebtCurr.setText(Configuration.getNationalCurrencyCode());
            } else {
                updateClientPaymentInfo(clientCost, clientPaid);
                makeSwitchTo(false);
            }
        }
    }

    /**
     * Switches the supplier debt label. The conversion is delegated to calcDebtInNationalCurrency
     * and the restore step to updateSuplierPaymentInfo.
     */
    private class SupplierDebtCurrSwitch extends AmountCurrSwitch {
        protected SupplierDebtCurrSwitch() {
            super(debtToSupplier);
        }

        @Override
        protected CompositeAmount getAmount() {
            return costManager.getCompositeNetCost().subtract(paidToSupplier);
        }

        @Override
        protected void calcAmountInNationalCurrency() {
            calcDebtInNationalCurrency();
        }

        @Override
        protected void restoreAmount() {
            updateSuplierPaymentInfo();
        }
    }

    /**
     * Converts net cost minus supplier payments into the national currency and writes it with the
     * national currency code. It sets or clears the mode flag itself, so it gives the same result
     * whether called through the switch or directly.
     */
    private void calcDebtInNationalCurrency() {
        Option<BigDecimal> converted = costManager.getCompositeNetCost().subtract(paidToSupplier)
                .consolidateToNationalCurrency(this, conn);
        if (converted.defined()) {
            debtToSupplier.setText(Curr.format(converted.value(), 0));
            debtToSupplierCurr.setText(Configuration.getNationalCurrencyCode());
            debtToSupplier.putClientProperty(IN_NATIONAL_CURRENCY, true);
        } else {
            updateSuplierPaymentInfo();
            debtToSupplier.putClientProperty(IN_NATIONAL_CURRENCY, null);
        }
    }

    /**
     * Maps currency id to the typed rate for each rate field that has a currency and a non-zero
     * value, so it holds at most two entries.
     */
    public Map<Integer, BigDecimal> getInternalRates() {
        Map<Integer, BigDecimal> rates = Maps.newHashMapWithExpectedSize(2);
        if (getRateFieldCurrId(lanbevioRate) != 0 && lanbevioRate.notZero())
            rates.put(getRateFieldCurrId(lanbevioRate), lanbevioRate.getValue());
        if (getRateFieldCurrId(lanbevioRate2) != 0 && lanbevioRate2.notZero())
            rates.put(getRateFieldCurrId(lanbevioRate2), lanbevioRate2.getValue());
        return rates;
    }

    /**
     * The state buttons move the package forward one stage at a time: Undefined, then Booked or
     * Confirmed, then DocumentsReady, then DocumentsGiven. chooseState can set any state.
     */
    @Action
    public void booked() {
        state = PackageState.Booked;
        updateState();
    }

    @Action
    public void confirmed() {
        state = PackageState.Confirmed;
        updateState();
        confirmationNumber.requestFocusInWindow();
    }

    private void documentsGiven() {
        state = PackageState.DocumentsGiven;
        updateState();
    }

    private void documentsReady() {
        state = PackageState.DocumentsReady;
        updateState();
    }

    /**
     * Opens a menu of every PackageState. Each menu item's source is the state itself, and it is
     * applied directly.
     */
    @Action
    public void chooseState() {
        ActionListener listener = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                state = (PackageState)(e.getSource());
                updateState();
            }
        };
        Swing.dropDownMenu(Swing.createMenu(PackageState.values(), listener), chooseStateButton);
    }

    /**
     * Redraws the state controls. Each button is shown only in the state it moves on from. The
     * chooser and label are hidden while the state is Undefined.
     */
    private void updateState() {
        stateLabel.setText(state.toString());

        bookedButton.setVisible(state == PackageState.Undefined);
        confirmedButton.setVisible(state == PackageState.Undefined ||
                state == PackageState.Booked);
        documentsReady.setVisible(state == PackageState.Confirmed);
        documentsGiven.setVisible(state == PackageState.DocumentsReady);
        // For example, a Confirmed package shows the documents-ready button, the chooser and a
        // dark green label.
        chooseStateButton.setVisible(state != PackageState.Undefined);

        stateLabel.setText(state == PackageState.Undefined ? "" : state.toString());
        stateLabel.setForeground(stateColor());
        stateLabel.setVisible(state != PackageState.Undefined);
        // DocumentsGiven is drawn as a plain-weight label on an opaque pale green background. The
        // other states use a bold coloured label.
        stateLabel.setBackground(state == PackageState.DocumentsGiven ?
                Colors.PALE_GREEN_DARKER : null);
        stateLabel.setOpaque(state == PackageState.DocumentsGiven);
        stateLabel.bold(state != PackageState.DocumentsGiven);
        stateLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
    }

    private Color stateColor() {
        switch (state) {
            case Booked:
                return Colors.MILD_BLUE;
            case Confirmed:
                return Colors.DARK_GREEN;
            case DocumentsGiven:
                return Color.black;
            default: return Color.black;
        }
    }

    @Action
    public void showClientPayments() {
        parent.showClientPayments();
    }

    @Action
    public void showCalculation() {
        parent.showCalculation();
    }

    /**
     * Stores the client cost and payments, then refreshes the client total, debt and paid-percent
     * labels. For example, a cost of 1000 with 400 paid gives a debt of 600 and shows the percent
     * calcPercent returns. The debt row appears only when something has been paid and something is
     * still owed.
     */
    public void updateClientPaymentInfo(CompositeAmount cost,
                                        CompositeAmount paid) {
        BigDecimal percent = paid.calcPercent(cost);
        CompositeAmount debt = cost.subtract(paid);
        this.clientCost = cost;
        this.clientPaid = paid;
        // Hiding the debt row when nothing is paid, or when nothing is owed, leaves only the total
        // to read.
        updateDebtRowVisiblity(!paid.isZero(), !debt.isZero());
        updateCombinedAmounts(cost, clientGrandTotal, clientGrandTotalCurr, clientGrandTotalDetailed, false);
        updateCombinedAmounts(debt, clientDebt, clientDebtCurr, clientDebtDetailed, false);
        clientPaidPercent.setText(formatPercent(percent));
        clientPaidPercent.setHorizontalAlignment(debt.getCurrencies().size() <= 1 ?
                JLabel.RIGHT : JLabel.LEFT);
        updatePaidRowVisiblity();
        // A client total shown in the national currency is recalculated after the new amounts are
        // written.
        clientTotalCurrSwitch.update();
    }

    public void showDebtRow() {
        if (costForm != null)
            costForm.setRowVisibleWithComponent(clientDebt, true);
    }

    /**
     * BigDecimal.equals also compares scale, so only a zero with scale 0 gives the bare "0".
     * updatePaidRowVisiblity relies on that exact text.
     */
    public static String formatPercent(BigDecimal percent) {
        return BigDecimal.ZERO.equals(percent) ? "0" :
                (Curr.compactFormat(percent) + "%");
    }

    /**
     * The paid row stays visible as long as either percent label reads something other than "0".
     * costForm is null before buildPackage, so nothing changes then.
     */
    private void updatePaidRowVisiblity() {
        boolean visible = !"0".equals(paidToSupplierPercent.getText()) ||
                !"0".equals(clientPaidPercent.getText());
        if (costForm != null)
            costForm.setRowVisibleWithComponent(paidToSupplierPercent, visible);
    }

    /**
     * Both row toggles are skipped before buildPackage, when costForm does not exist yet.
     */
    private void updateDebtRowVisiblity(boolean anyPayment, boolean anyDebt) {
        if (costForm != null)
            costForm.setRowVisibleWithComponent(clientDebt, anyPayment && anyDebt);
    }

    public void updateGrandTotalVisibility(boolean visible) {
        if (costForm != null)
            costForm.setRowVisibleWithComponent(clientGrandTotal, visible);
    }

    /**
     * Reads the supplier's online URL from the contractors table. If the URL is empty, the user is
     * told and the contractor form is opened with the "focus-online" parameter; otherwise the URL
     * is opened in the browser. A supplier with no row does nothing, and SQL errors are only
     * logged.
     */
    @Action
    public void goToOnline() {
        SqlSelect select = new SqlSelect("contractors", conn);
        select.select("online");
        select.condition("id", supplier.getID());
        try {
            if (select.next()) {
                String url = select.getString("online");
                if (url.isEmpty()) {
                    Messenger.message(Resources.getText("message.noOnlineUrl", PackagePanel.class), supplier);
                    FormContext fc = new FormContext(this, conn);
                    fc.addParam("focus-online");
                    FormManager.open("contractors", supplier.getID(), fc);
                } else {
                    AppStarter.openInBrowser(url);
                }
            }
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * An empty order URL opens the editor, and a stored one opens in the browser.
     */
    @Action
    public void goToOnlineOrder() {
        if (onlineOrderUrl.getValue().isEmpty()) {
            showOnlineOrderUrlEditor();
        } else {
            AppStarter.openInBrowser(onlineOrderUrl.getValue());
        }
    }

    @Action
    public void editOnlineOrderUrl() {
        showOnlineOrderUrlEditor();
    }

    /**
     * Shows a popup with a field bound to onlineOrderUrl. Every edit is stored at once and updates
     * the button icon. The popup's right edge is aligned with the button's right edge, just below
     * it: x is the button x minus the popup width plus the button width.
     */
    private void showOnlineOrderUrlEditor() {
        TextField urlField = TextField.create();
        urlField.setText(onlineOrderUrl.getValue());
        // There is no separate confirm step: each text change is stored straight away, and flush
        // or save persist it later.
        Swing.installChangeListener(urlField, s -> {
            onlineOrderUrl.setValue(s);
            updateOnlineOrderButtonIcon();
        });
        FormBuilder field = new FormBuilder("350px");
        field.field(createLabel("label.onlineOrderUrl"));
        field.setRowGap("2px");
        field.field(urlField);
        JidePopup popup = new JidePopup();
        popup.getContentPane().add(field.getPanel());
        popup.setDefaultFocusComponent(urlField);
        popup.setDefaultMoveOperation(1);
        popup.packPopup();
        Point point = onlineOrderButton.getLocationOnScreen();
        popup.showPopup(point.x - popup.getPreferredSize().width +
                        onlineOrderButton.getPreferredSize().width,
                point.y + onlineOrderButton.getPreferredSize().height,
                onlineOrderButton);
    }

    public boolean isCostDetailed() {
        return costManager.isDetailedCostMode();
    }

    public Money discount() {
        return costManager.discount();
    }

    public Optional<Document> findPackageServiceDocument(PackageService service) {
        return Optional.ofNullable(persistence.getPackageServiceDocument(service));
    }

    private Stream<FlightService> flightServicesStream() {
        return getPackageServices().stream()
                .filter(s -> s instanceof FlightService)
                .map(s -> (FlightService)s);
    }

    /**
     * Keeps the number of flights in a new package in step with the detailed-flight switch.
     * Switching on with exactly one flight adds a second. Switching off with exactly two removes
     * the second, but only when its name is still empty. Stored packages are never changed.
     */
    private void flightDetailSwitched(boolean flightDetailed) {
        if (isNewPackage) {
            long count = flightServicesStream().count();
            if (flightDetailed) {
                if (count == 1) addPackageService(OrderServiceType.Flight);
            } else {
                if (count == 2) {
                    List<FlightService> flights = flightServicesStream().collect(Collectors.toList());
                    if (flights.size() == 2) {
                        FlightService f2 = flights.get(1);
                        if (f2.name.text().isEmpty())
                            removePackageService(f2);
                    }
                }
            }
        }
    }

    /**
     * Opens a new supplier invoice form for this package. A supplier must be chosen, and the
     * parent must save first so the order service id and billed order are current. The invoice
     * currency is the first cost currency, or the national currency when there are no costs.
     */
    private void addSupplierInvoice() {
        if (this.supplier.isClear()) {
            Messenger.message(getText("message.selectSupplier"), form.getPanel());
            return;
        }
        try {
            // A failed or refused save stops here, so no invoice is created against unsaved data.
            boolean ok = parent.save();
            if (!ok) return;
            Currency curr = nationalCurrency;
            List<Currency> currencies = costManager.getCurrencies();
            if (!currencies.isEmpty()) {
                curr = currencies.get(0);
            }
            BilledOrder billedOrder = persistence.getBilledOrder(confirmationNumber.text(),
                    flightConfirmationDate.getOptDate());
            // The blank invoice carries the supplier, the order service id and the billed order.
            // Its amounts start at zero and its state is Billed.
            FastFormContext context = FastFormContext.context(this,
                    new SupplierInvoice(
                            0,
                            "",
                            OptDate.noDate(),
                            Invoice.State.Billed,
                            AppCore.currentUser(),
                            billedOrder.legalEntity,
                            OptDate.noDate(),
                            new tourism.model.Supplier(supplier.getID(), supplier.getText()),
                            new IdName(persistence.getOrderServiceId(), ""),
                            Money.ZERO,
                            nationalCurrency,
                            Money.ZERO,
                            curr,
                            billedOrder,
                            "",
                            Optional.empty(),
                            0,
                            PaymentForm.BankTransfer,
                            OptDate.noDate(),
                            "",
                            Optional.empty()));
            FormManager.open("supplier_invoice", context);
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * A package that was never saved has service id 0 and no invoices, so nothing is loaded. The
     * query runs through MySwingWorker, and the panel changes only when at least one invoice comes
     * back.
     */
    public void updateSupplierInvoices() {
        int serviceId = persistence.getOrderServiceId();
        if (serviceId == 0) return;
        MySwingWorker.exec(() -> SupplierInvoiceDao.getInvoices(serviceId, conn))
                    .onSuccess(invoices -> {
                        if (invoices.size() > 0) {
                            outputSupplierInvoices(invoices);
                            updateSupplierPaymentDate(invoices);
                        }
                    });
    }

    /**
     * When no supplier payment date is set, it takes the earliest due date among the invoices.
     * Invoices without a due date are ignored.
     */
    private void updateSupplierPaymentDate(List<BaseSupplierInvoice> invoices) {
        if (!lanbevioPaymentDate.getLocalDate().isPresent()) {
            invoices.stream()
                    .filter(i -> i.dueDate.isPresent())
                    .map(i -> i.dueDate)
                    .min(OptDate::compareTo)
                    .flatMap(OptDate::toLocalDate)
                    .ifPresent(lanbevioPaymentDate::setLocalDate);
        }
    }

    /**
     * Rebuilds the invoice bar with one coloured button per invoice for up to three invoices. With
     * more, a single bold button shows the count and opens a menu of their numbers. The add button
     * always comes last.
     */
    private void outputSupplierInvoices(List<BaseSupplierInvoice> invoices) {
        supplierInvoicePanel.clear();
        final int limit = 3;
        if (invoices.size() <= limit) {
            for (BaseSupplierInvoice invoice : invoices) {
                supplierInvoicePanel.addFixed(invoiceButton(invoice));
                supplierInvoicePanel.addRelatedGap();
            }
        } else {
            List<JMenuItem> items = Lists.newArrayListWithCapacity(invoices.size());
            for (BaseSupplierInvoice invoice : invoices) {
                JMenuItem item = Swing.menuItem(invoice.number, () -> openSupplierInvoice(invoice));
                item.setForeground(invoiceStateColor(invoice));
                items.add(item);
            }
            Swing.MyPopupMenu popupMenu = Swing.popupMenu(items);
            MyFlatButton button = MyFlatButton.flatButton(Dict.$("numInvoices", invoices.size())).bold();
            Swing.attachDropDownMenuToButton(popupMenu, button);
            supplierInvoicePanel.addFixed(button);
        }
        supplierInvoicePanel.addRelatedGap();
        supplierInvoicePanel.addFixed(addSupplierInvoiceBtn);
        supplierInvoicePanel.update();
    }

    private MyFlatButton invoiceButton(BaseSupplierInvoice invoice) {
        MyFlatButton button = MyFlatButton.flatButton(invoice.number,
                () -> openSupplierInvoice(invoice)).bold();
        button.setForeground(invoiceStateColor(invoice));
        return button;
    }

    /**
     * Paid invoices are green, unpaid ones that are due are red, and all others are black.
     */
    private Color invoiceStateColor(BaseSupplierInvoice invoice) {
        Color color = Color.BLACK;
        if (invoice.state == Invoice.State.Paid) {
            color = Colors.DARK_GREEN;
        } else if (invoice.isDue()) {
            color = Colors.RED;
        }
        return color;
    }

    private void openSupplierInvoice(BaseSupplierInvoice invoice) {
        FormManager.open("supplier_invoice", invoice.id,
                FastFormContext.baseContext(this, invoice));
    }

    /**
     * Percent presets offered by the prepayment field's percent choice.
     */
    private List<Integer> prepaymentPercents() {
        return ImmutableList.of(10, 20, 25, 30, 40, 50, 75, 100);
    }

    /**
     * A licensed installation without a paid licence needs the lanbevio-rates feature granted
     * before the suggested rate may be applied.
     */
    private void setLanbevioRate() {
        if (!AppCore.hasPaidLicense() && AppCore.isLicensed() &&
                !AppCore.isGranted(TourfxFeature.LanbevioRates)) {
            Messenger.message(common.base.dict.Dict.getBase().get("message.paidOnly"));
            return;
        }
        // Only a Money value counts. After the suggested rate is applied, the suggestion button is
        // hidden.
        Object value = lanbevioCurrentRate.getClientProperty("value");
        if (value instanceof Money) {
            Money rate = (Money)value;
            lanbevioRate.setValue(rate);
            lanbevioCurrentRate.setVisible(false);
        }
    }

    /**
     * The suggestion is shown only when it is non-zero and differs from the current rate, so a
     * matching rate shows no button. The tooltip names today's date.
     */
    public void setInternalRate(Money rate) {
        if (!rate.isZero() && !rate.equals(lanbevioRate.getMoney())) {
            lanbevioCurrentRate.putClientProperty("value", rate);
            lanbevioCurrentRate.setText(rate.formatWithZeroFractionCut(2));
            lanbevioCurrentRate.setToolTipText(Dict.$("lanbevioInternalRateOn",
                    DateUtils.formatDMMM(DateUtils.today())));
            lanbevioCurrentRate.setVisible(true);
        }
    }

    /**
     * Clears any old suggestion, then, when the costs have a single foreign currency, loads the
     * supplier's internal rate for today and offers it. Without a supplier the method returns
     * before clearing, so an earlier suggestion stays.
     */
    private void updateInternalRate() {
        int supplierId = getSupplierId();
        if (supplierId == 0) return;
        lanbevioCurrentRate.putClientProperty("value", null);
        lanbevioCurrentRate.setText("");
        lanbevioCurrentRate.setVisible(false);
        // With no foreign currency, or with several, no rate is loaded and the suggestion stays
        // hidden.
        Optional<Currency> currency = getCostManager().getSingleForeignCurrency();
        currency.ifPresent(c -> {
            MySwingWorker.exec(() -> LanbevioRateDao.load(supplierId, DateUtils.today(), conn))
                    .onSuccessOpt((LanbevioRate rate) -> setInternalRate(rate.getRate(c)));
        });
    }

    public String getConfirmationNumber() {
        return confirmationNumber.text();
    }

    /**
     * Shows the due date controls while the checkbox is ticked, and switches its text to the
     * abbreviated form and its font size to make room.
     */
    private void toggleAdvanceBooking() {
        boolean visible = advanceBooking.isSelected();
        advanceBookingControls().forEach(c -> c.setVisible(visible));
        advanceBooking.toggleFontSize();
        advanceBooking.setText(visible ? Dict.$("advanceBookingAbbr") : Dict.$("advanceBooking"));
    }

    /**
     * The three components that appear only for an advance booking.
     */
    private Stream<JComponent> advanceBookingControls() {
        return Stream.of(advanceBookingDueLabel, advanceBookingDue, advanceBookingDueTime);
    }

    /**
     * Controls that setLocked makes read-only. It is declared after every component it lists, so
     * each one exists when the array is built.
     */
    private final JComponent[] controls = {
            addPackageServicesButton,
            bookedButton, confirmedButton, documentsReady, documentsGiven, chooseStateButton,
            addSupplierInvoiceBtn,
            prepayment, prepaymentDate, paymentDate,
            lanbevioPrepaymentPercent,
            lanbevioPrepaymentPercentButton,
            lanbevioPrepaymentDate, lanbevioPaymentDate,
            lanbevioRate, lanbevioRate2, lanbevioRateCurr,
            supplier, confirmationNumber, flightConfirmationDate, advanceBooking, spoNumber,
            addSupplierInvoiceBtn
    };

    /**
     * Makes the header and payment controls read-only, disables the top-suppliers button once it
     * exists, and passes the lock to the cost rows and the service rows.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        Stream.of(controls).forEach(c -> forms.FormUtils.setReadOnly(c, locked));
        if (topSuppliers != null) topSuppliers.getTopButton().setEnabled ( ! locked);
        costManager.setLocked(locked);
        layout.setLocked(locked);
    }
}
