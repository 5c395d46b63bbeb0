/*
 * Shows traveler orders in a filterable Swing table built on FastCatalogForm. The filter widgets
 * feed filters(), which builds the database filters for each load. postLoadProcessor then narrows
 * the loaded rows in memory by service type and advance booking, and cell renderers color the rows
 * by tour dates, payment alerts and order state. A second table of upcoming tours can be swapped
 * in; it is reloaded after each data load while the search field is empty. Orders can be imported
 * from clipboard text, dropped PDFs or dropped tourml/xml files, and each path ends by opening an
 * order form. A Swing timer reruns update() shortly after 1 AM every night, refreshing the cached
 * today and upcomingTours state read during rendering, and formClosed stops it.
 */
package order;

import agent.order.AgentOrderCatalogForm;
import agent.order.AgentOrderForm;
import agent.order.OrderValues;
import agent.order.TourmlImport;
import agent.order.dtours.DtoursImport;
import agent.order.dtours.DtoursParser;
import agent.order.dtours.Order;
import agent.order.tourvisor.TourvisorImport;
import agent.order.tourvisor.TourvisorParser;

import base.model.Location;

import bl.BL;
import bl.Configuration;
import bl.UserSettings;

import catalog.CatalogColumnAttrsManager;
import catalog.FastCatalogForm;
import catalog.SelectionMode;
import catalog.model.FilterValues;
import catalog.model.IntFilterValue;
import catalog.model.StringFilterValue;

import changelog.ChangelogManager;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideToggleButton;
import com.jidesoft.swing.StyledLabel;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import common.base.Either;
import common.base.ExceptionalFunction;
import common.base.Guid;
import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.util.EnumUtils;
import common.base.util.Match;
import common.base.util.Option;
import common.base.util.OptionalUtils;
import common.base.util.SystemUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.impl.ConditionFilter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.db.impl.NullValueFilter;
import common.db.impl.OrFilter;
import common.db.impl.StringFilter;
import common.swing.PopupWindow;
import common.swing.Resources;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyFlatButton;
import common.swing.component.MyIntelliHints;
import common.swing.component.MyLabel;
import common.swing.component.StyledLabelConfig;
import common.swing.component.combobox.CheckCombobox;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.TreeCombobox;
import beans.field.NumberField;
import common.swing.component.field.SearchField;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.component.table.model.ColumnAttr;
import common.swing.component.table.model.ColumnAttrs;
import common.swing.component.table.renderer.StyledValue;
import common.swing.component.table.renderer.StyledValueRenderer;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.FileDrop;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.KernelApplication;
import core.model.User;

import customer.CustomerCatalogForm;
import customer.model.Adv;
import customer.model.CustomerGroup;

import dao.Dao;

import document.model.Document;

import financial.CashlessRefundForm;
import financial.SupplierInvoiceForm;
import financial.invoice.InvoiceForm;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import order.dao.BaseOrderDao;
import order.dao.OrderDao;
import order.model.BaseOrder;
import order.model.InvoiceBrief;
import order.model.OrderCatalogOrdering;
import order.model.OrderSearchHint;
import order.model.StateCombination;
import order.model.UpcomingTour;
import order.pack.VisaService;
import order.pack.VisaState;
import order.service.OrderServiceType;
import order.service.ServiceType;

import org.jdesktop.application.Application;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import tourism.conf.numerator.Numerator;
import tourism.dao.UserSettingsDao;
import tourism.model.Country;
import tourism.model.LegalEntityBase;
import tourism.model.OrderAccess;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;
import tourism.tourml.TourmlParser;

import common.base.IdName;
import util.Log;
import util.Messenger;
import util.datetime.DateValue;
import util.swing.IntervalPanel;

public class OrderCatalogForm extends FastCatalogForm<BaseOrder> implements FormListener {

    /**
     * Span used when the "upcoming_tours_span" user setting is 0 or missing; it is passed to
     * UpcomingTours and preselected on the span slider.
     */
    private static final int UPCOMING_TOURS_SPAN = 2;

    /**
     * Start of the date interval, in days relative to today, when no saved offset applies: -15
     * starts the interval fifteen days before today. gatherFilterValues also falls back to it when
     * the from date is cleared.
     */
    public static final int DEFAULT_FROM_DATE_OFFSET = -15;

    /**
     * Width of the number column: the narrow width when the numerator shows plain ids, the wider
     * one for pattern-based numbers.
     */
    public static final int ID_COL_WIDTH = 50;
    public static final int NUM_COL_WIDTH = 100;

    /**
     * Backgrounds chosen by advanceBookingBackground: the due color once the booking date (and
     * time, on that day) has passed, the other while it is still ahead or undated.
     */
    public static final Color ADVANCE_BOOKING_IS_DUE = Colors.PALE_RED;
    public static final Color ADVANCE_BOOKING = Colors.PALE_BLUE;
    private static final Color UPCOMING_ORDERS_BACKGROUND = Colors.PALE_BLUE;
    /**
     * "All" sentinel items placed first in the single-select comboboxes; the getSelected* helpers
     * drop them by identity, so choosing one adds no filter.
     */
    public static final Country ALL_COUNTRIES = new Country(0, Dict.$("allCountries"));
    public static final IdName ALL_TOUROPERATORS = new IdName(0, Dict.$("allTouroperators"));
    public static final LegalEntityBase ALL_LEGAL_ENTITIES = new LegalEntityBase(0, Dict.$("allLegalEntities"), "");

    /**
     * Loads icons from the resources/icons folder next to this class; the suitcase, lock and
     * service icons below all come from it.
     */
    private static Swing.IconProvider iconProvider = Swing.iconProvider(OrderCatalogForm.class, "resources/icons/");

    private static final ImageIcon FILTER_ICON = icons().filter();
    private static final ImageIcon FILTER_ACTIVE_ICON = icons().filterActive();


    private static final ImageIcon SUITCASE_ICON = iconProvider.icon("suitcase.png");
    private static final ImageIcon SUITCASE_ACTIVE_ICON = iconProvider.icon("suitcase_blue.png");
    private static final ImageIcon LOCK_ICON = iconProvider.icon("lock.png");

    /**
     * Icon for each service type drawn in the services column. ServicesRenderer skips types with
     * no entry here but still reserves their slot.
     */
    private static Map<OrderServiceType, ImageIcon> serviceIcons = ImmutableMap.<OrderServiceType, ImageIcon>builder()
            .put(OrderServiceType.Flight, iconProvider.icon("plane.png"))
            .put(OrderServiceType.Train, iconProvider.icon("train.png"))
            .put(OrderServiceType.Bus, iconProvider.icon("bus2.png"))
            .put(OrderServiceType.Hotel, iconProvider.icon("bed.png"))
            .put(OrderServiceType.Visa, iconProvider.icon("visa.png"))
            .put(OrderServiceType.Transfer, iconProvider.icon("bus.png"))
            .put(OrderServiceType.Insurance, iconProvider.icon("medkit.png"))
            .put(OrderServiceType.OtherService, iconProvider.icon("voucher.png"))
            .put(OrderServiceType.ExcursionTour, iconProvider.icon("university.png"))
            .build();

    /**
     * Cached current date shared by calcBackground, paidToSupplier and getNextPaymentDate.
     * update() refreshes it, so after the nightly timer fires the rows are compared against the
     * new day.
     */
    private LocalDate today = DateUtils.today();

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Free-text order search. filters() takes a separate path when it holds text, and fewer than
     * three characters match nothing.
     */
    SearchField searchField = SearchField.create(Dict.$("orderSearchField")).width(120);
    /**
     * When search text is present and this box is checked, filters() also applies the top-bar and
     * popup filters. Otherwise a search ignores them.
     */
    MyCheckbox applyOtherFilters = MyCheckbox.create(Dict.$("applyOtherFilters"), (Runnable) this::update).small();

    /**
     * Default entry of the manager list. A manager filter is added only when the selected user's
     * id is non-zero.
     */
    private final User ALL_MANAGERS = User.createGeneric(customer.Dict.$("allManagers"));
    /**
     * Hidden import button; importOrder disables it while a background import runs and re-enables
     * it on both success and failure.
     */
    MyButton importButton = buttonDict("import", this::importOrderFromClipboard).hidden();
    JButton addButton = buttonDict(icons().add(), "create", this::add);
    JButton editButton = buttonDict(icons().edit(), "edit", this::edit);

    DateCriterionButton dateCriterionButton = new DateCriterionButton();
    IntervalPanel dateInterval = new IntervalPanel();
    /**
     * Starts with only ALL_MANAGERS; setManager appends the real managers once loadOrderManagers
     * finishes.
     */
    MyCombobox<User> managerList = MyCombobox.of(ALL_MANAGERS).dropDownAll().lowlightFirst().width(120)
            .onSelect(this::update);
    /**
     * State combinations; StateCombination.All adds no state filter, and any other value filters
     * on the ids of its states.
     */
    MyCombobox<StateCombination> stateList = MyCombobox.of(StateCombination.values()).dropDownAll().lowlightFirst()
            .onSelect(this::update);

    /**
     * Switches the country, supplier, legal entity and city comboboxes between single and multiple
     * selection.
     */
    MyCheckbox multiSelectSwitch = MyCheckbox.create(Dict.$("multiSelect")).small().grayed()
            .onChange(this::toggleMultiSelect);

    /**
     * In multi-select mode the "all" sentinels are removed so they cannot be checked next to real
     * items, and they are put back in single mode. The departure city box is handled only when
     * that column is configured, because only then does it get a sentinel.
     */
    private void toggleMultiSelect() {
        boolean singleSelect = !multiSelectSwitch.isSelected();
        toggleFilterComboboxSelectMode(singleSelect, countryList, ALL_COUNTRIES);
        toggleFilterComboboxSelectMode(singleSelect, lanbevioList, ALL_TOUROPERATORS);
        toggleFilterComboboxSelectMode(singleSelect, legalEntityList, ALL_LEGAL_ENTITIES);
        toggleFilterComboboxSelectMode(singleSelect, customerCity, ALL_CUSTOMER_CITIES);
        if (isShowDepartureCity())
            toggleFilterComboboxSelectMode(singleSelect, departureCity, ALL_DEPARTURE_CITIES);
        updateNoFocusTransfer();
    }

    /**
     * Inserting the sentinel at index 0 before switching to single mode lets selectFirst land on
     * it. A single-select box therefore never ends up with nothing selected, and it falls back to
     * "all".
     */
    private <E> void toggleFilterComboboxSelectMode(boolean singleSelect,
                                                    CheckCombobox<E> combobox, E allElement) {
        if (singleSelect) {
            combobox.insertItemAt(allElement, 0);
        } else {
            combobox.removeItem(allElement);
        }

        combobox.setSingleSelectMode(singleSelect);

        if (singleSelect) {
            combobox.lowlightFirst();
            if (combobox.getSelectedItem() == null) combobox.selectFirst();
        }
    }

    /**
     * Match counts from the last search-hint load, one per search condition in the order
     * addCondition indexes them (0 to 4). filters() empties the list after each use, so a count
     * only affects the next query.
     */
    private List<Integer> countHints = Collections.emptyList();

    /**
     * Country and supplier comboboxes, seeded with their "all" sentinel and later filled by
     * loadFilters.
     */
    CheckCombobox<Country> countryList = initFilterCombobox(CheckCombobox.of(ALL_COUNTRIES));
    CheckCombobox<IdName> lanbevioList = initFilterCombobox(CheckCombobox.of(ALL_TOUROPERATORS));
    /**
     * Customer group and advertising trees; initFilters adds the ANY root and selects it before
     * loadFilters appends real nodes.
     */
    TreeCombobox<CustomerGroup> customerGroupTree =
            (TreeCombobox<CustomerGroup>) new TreeCombobox<CustomerGroup>().lowlightFirst();
    TreeCombobox<Adv> advTree =
            (TreeCombobox<Adv>) new TreeCombobox<Adv>().lowlightFirst();
    /**
     * Legal entity filter; the entities are appended by loadFilters after the sentinel.
     */
    CheckCombobox<LegalEntityBase> legalEntityList = initFilterCombobox(CheckCombobox.of(ALL_LEGAL_ENTITIES));

    /**
     * The box must already hold at least one item, because item 0 becomes the hint text and the
     * initial selection. filterChanged is attached only after selectFirst, so this setup does not
     * trigger a reload.
     */
    private <C extends CheckCombobox> C initFilterCombobox(C combobox) {
        combobox.singleSelect();
        combobox.unselectedHint(combobox.getItemAt(0).toString());
        combobox.lowlightFirst().selectFirst();
        combobox.onSelect(this::filterChanged);
        return combobox;
    }

    /**
     * Customer type filter over all CustomerType values; CustomerType.All adds no filter in
     * filters().
     */
    CheckCombobox<CustomerType> customerType = initFilterCombobox(CheckCombobox.of(CustomerType.values()));

    /**
     * Sentinel city with id -1, recognised by identity in getSelectedCustomerCities; the departure
     * city sentinel below works the same way.
     */
    public static final Location ALL_CUSTOMER_CITIES = new Location(-1, Guid.empty(),
            Dict.$("allCustomerCities"), base.model.Country.undefined());

    /**
     * Filled by initCityFilter with the sentinel and the undefined city, then by loadFilters with
     * the loaded cities.
     */
    CheckCombobox<Location> customerCity = new CheckCombobox<>();

    public static final Location ALL_DEPARTURE_CITIES = new Location(-1, Guid.empty(),
            Dict.$("allDepartureCities"), base.model.Country.undefined());

    CheckCombobox<Location> departureCity = new CheckCombobox<>();

    /**
     * Opens the filter popup; updateFilterButtonState switches its icon to the active one while
     * any popup filter narrows the list.
     */
    MyFlatButton filterButton = MyFlatButton.flatIconButton(FILTER_ICON, Dict.$("serviceTypeFilter"),
            this::filterButtonClicked);

    /**
     * Toggles between the order table and the upcoming tours table. A right click opens the span
     * setting popup.
     */
    JideToggleButton upcomingToursButton = new JideToggleButton(SUITCASE_ICON);
    /**
     * Visible only in the upcoming tours view, where it exports that table to Excel.
     */
    MyButton printButton = MyButton.create(Dict.$("print")).onClick(this::printUpcomingTours).hidden();

    /**
     * Starts checked, meaning no service type filter. allServiceTypesToggled and
     * serviceTypeFilterChanged keep it exclusive with the per-type boxes.
     */
    MyCheckbox allServiceTypes = MyCheckbox.create(Dict.$("anyServiceTypes")).check()
            .onChange(this::allServiceTypesToggled);
    /**
     * When checked, postLoadProcessor keeps only orders flagged as advance bookings.
     */
    MyCheckbox advanceBookings = MyCheckbox.create(Dict.$("advanceBookings")).onChange(this::updateNoFocusTransfer);

    /**
     * Row of clickable invoice, refund and supplier invoice links for the selected order, rebuilt
     * by updateInvoiceBar.
     */
    ComponentBar invoiceBar = new ComponentBar();
    /**
     * Second table of upcoming tours, sharing the table area with the order table through
     * combineShowingFirst.
     */
    MyTable<UpcomingTour> upcomingTourTable = MyTable.create();

    /**
     * One checkbox per non-package service type, each paired with its type so setServiceTypeFilter
     * can collect the checked types.
     */
    List<ServiceTypeFilter> serviceTypeFilters = OrderServiceType.streamNoPackage()
            .map(type -> new ServiceTypeFilter(type, serviceTypeCheckbox(type)))
            .collect(Collectors.toList());

    /**
     * The popup is built during field initialization, so this line must stay below every field
     * filterPanel lays out: field initializers run in declaration order.
     */
    JidePopup filterPane = createFilterPane();
    /**
     * Set by loadNumerator in init. It decides what the number column shows, its width and color,
     * and how numeric search text is read.
     */
    private Numerator numerator;
    private javax.swing.Timer midnightUpdateTimer;
    /**
     * Stays RESTRICTED in single-user mode; in multi-user mode loadFilters replaces it with the
     * loaded access before setManager reads ownOrders.
     */
    private OrderAccess orderAccess = OrderAccess.RESTRICTED;
    private FormBuilder form;
    /**
     * Service types the user checked. Empty means no service filtering, which is also the result
     * when "any service type" is checked.
     */
    private Set<OrderServiceType> serviceTypeFilterValues = Collections.emptySet();
    /**
     * Decides which tour start dates get the upcoming background; update() rebuilds it with the
     * current span.
     */
    private UpcomingTours upcomingTours = new UpcomingTours(UPCOMING_TOURS_SPAN);

    /**
     * The layout has four parts: the top bar; a zero-height row holding applyOtherFilters that
     * initSearchField expands while there is search text; the table area, which shows one of the
     * two tables; and the bottom bar. The row gap and height are set to 0px before the checkbox
     * row so the hidden row takes no space.
     */
    @Override
    protected JComponent build() {
        FormBuilder form = this.form = new FormBuilder("fill:100dlu:grow");
        form.setRowSpec("pref");
        form.panel(topPanel());
        form.setRowGap("0px");
        form.setRowHeight("0px");
        form.compositePanel(FormBuilder.GLUE, applyOtherFilters);
        form.setRowSpec("fill:100dlu:grow");
        form.panel(FormBuilder.combineShowingFirst(table, upcomingTourTable));
        form.panel(bottomPanel());
        return form.getPanel();
    }

    /**
     * The manager list and its gap appear only when the application runs in multi-user mode.
     */
    @Override
    protected Component topPanel() {
        return ComponentBar.of(
                addButton, editButton, FormBuilder.UNRELATED_GAP,
                dateCriterionButton,
                1, dateInterval.getFullPanel(), FormBuilder.UNRELATED_GAP,
                FormBuilder.conditional(AppCore.multiUser(), managerList, FormBuilder.UNRELATED_GAP),
                stateList, FormBuilder.UNRELATED_GAP, filterButton, upcomingToursButton, FormBuilder.GLUE,
                searchField);
    }

    /**
     * Number entry whose Enter key looks the typed number up in the change log and opens the
     * matching order.
     */
    private final NumberField orderIdField = NumberField.create().onEnterPress(this::openOrderById);


    /**
     * The typed number is mapped to an order id through the change log. If a traveler_order row
     * with that id still exists, it is opened. Otherwise traveler_order_services is checked: with
     * no service rows the order is reported as deleted, with some it is reported as not found. For
     * example, if number 1234 maps to id 57 and neither table has rows for 57, the deleted message
     * appears.
     */
    private void openOrderById() {
        if (orderIdField.notEmpty()) {
            String orderNumber = String.valueOf(orderIdField.getInt());
            int findOrderIdInChangelog = findOrderIdInChangelog(orderNumber);
            if (findOrderIdInChangelog == 0) {
                Dialogs.message("Заявка с номером (" + orderNumber + ") не найдена в журнале изменений", getComponent());
            } else {
                SqlSelect select = new SqlSelect("traveler_order", conn());
                select.select("id").withId(findOrderIdInChangelog);
                try {
                    if (select.notEmpty()) {
                        openDocument(findOrderIdInChangelog, new FormContext(this));
                    } else {
                        SqlSelect servicesSelect = new SqlSelect("traveler_order_services", conn());
                        servicesSelect.select("id");
                        servicesSelect.condition("traveler_order", findOrderIdInChangelog);
                        boolean empty = servicesSelect.isEmpty();
                        Dialogs.message("Заявка (" + findOrderIdInChangelog + ") с номером '" +
                                orderNumber + "' " + (empty ? "УДАЛЕНА" : "не найдена"), getComponent());
                    }
                } catch (SQLException e) {
                    Dialogs.error(e.getMessage(), getComponent());
                }
            }
        }
    }

    /**
     * Runs three lookups in the change log schema: the id of the field named "number", the id of
     * the object type "traveler_order", and then the object id whose string value for that field
     * equals the number. On an SQL error the message is shown and 0 is returned, which the caller
     * treats as not found. The change log connection is closed by the try-with-resources block.
     */
    private int findOrderIdInChangelog(String orderNumber) {
        ChangelogManager changelogManager = ((KernelApplication) Application.getInstance()).getChangelogManager();
        try (Conn conn = Conn.createForChangelog()) {
            SqlSelect select = new SqlSelect("fields", conn, changelogManager.getDataSchema());
            select.select("id");
            select.condition("name", "number");
            int numberFieldId = select.getInt("id");

            SqlSelect objectSelect = new SqlSelect("objects", conn, changelogManager.getDataSchema());
            objectSelect.select("id");
            objectSelect.condition("name", "traveler_order");
            int objectId = objectSelect.getInt("id");

            SqlSelect valueSelect = new SqlSelect("changelog_string", conn, changelogManager.getDataSchema());
            valueSelect.select("changelog_object.object_id");
            valueSelect.condition("value", orderNumber);
            valueSelect.condition("field", numberFieldId);
            valueSelect.condition("changelog_object.object", objectId);
            return valueSelect.getInt("changelog_object.object_id");
        } catch (SQLException e) {
            Dialogs.error(e.getMessage(), getComponent());
        }
        return 0;
    }

    /**
     * The select hint and button appear only when the catalog was opened in a selection mode.
     */
    @Override
    protected ComponentBar bottomPanel() {
        return ComponentBar.of(printButton, 0, invoiceBar, FormBuilder.GLUE, messenger.getLabel(), FormBuilder.GLUE,
                FormBuilder.conditional(selectionMode != SelectionMode.None, messenger.getLabel("select")),
                FormBuilder.conditional(selectionMode != SelectionMode.None, FormBuilder.UNRELATED_GAP),
                FormBuilder.conditional(selectionMode != SelectionMode.None, createButton("select")),
                createCloseButton()
        );
    }

    /**
     * Catalog object name; it also keys the column settings and the traveler_order forms opened
     * from here.
     */
    @Override
    public String getObjectName() {
        return "traveler_order";
    }

    @Override
    public int getMinWidth() {
        return 900;
    }

    @Override
    protected boolean selectLastRowByDefault() {
        return true;
    }

    /**
     * loadNumerator runs first because initUpcomingTourControls sizes the number column from it.
     * loadFilters starts the asynchronous loads that trigger the first update.
     */
    @Override
    protected void init() {
        loadNumerator();
        loadFilters();
        initSearchField();
        initDateInterval();
        scheduleUpdateAtNight();
        initInvoiceBar();
        initUpcomingTourControls();
    }

    /**
     * Rebuilds the invoice links whenever the selected row changes.
     */
    private void initInvoiceBar() {
        table.onSelect(selectedOrder -> updateInvoiceBar());
    }

    /**
     * Restores the saved state combination, date criterion and from-date offset. The manager is
     * always reset to ALL_MANAGERS here; setManager picks the saved manager later, once the list
     * is loaded. With offset -15 the interval runs from fifteen days ago to an open end.
     */
    @Override
    protected void initFilters() {
        FilterValues filterValues = filterValues();
        StateCombination state = StateCombination.get(filterValues.getString("state"));
        DateCriterion dateCriterion = DateCriterion.get(filterValues.getString("dateCriterion"));
        int fromDateOffset = filterValues.getInt("fromDateOffset");
        managerList.setSelected(ALL_MANAGERS);
        stateList.setSelected(state);
        dateCriterionButton.setCriterion(dateCriterion);
        dateInterval.setDates(DateUtils.shift(DateUtils.javaToday(), fromDateOffset), DateValue.INFINITY);
        customerGroupTree.add(CustomerGroup.ANY);
        customerGroupTree.selectFirst();
        customerGroupTree.onSelect(this::filterChanged);
        advTree.add(Adv.ANY);
        advTree.selectFirst();
        advTree.onSelect(this::filterChanged);
        initCityFilter(customerCity, ALL_CUSTOMER_CITIES);
        if (isShowDepartureCity())
            initCityFilter(departureCity, ALL_DEPARTURE_CITIES);
    }

    /**
     * The sentinel and the undefined city come before the loaded cities that loadFilters appends,
     * and the sentinel is selected first, so the initial state adds no city filter.
     */
    private void initCityFilter(CheckCombobox<Location> cityCombobox, Location allLocations) {
        cityCombobox.singleSelect();
        cityCombobox.add(allLocations);
        cityCombobox.add(CustomerCatalogForm.UNDEFINED_CITY);
        cityCombobox.unselectedHint(allLocations.toString());
        cityCombobox.lowlightFirst();
        cityCombobox.selectFirst();
        cityCombobox.onSelect(this::filterChanged);
    }

    /**
     * Saves the from date as a day offset from today, so a reopened form keeps the same relative
     * start. A from date ten days ago is stored as -10, and an empty from date as
     * DEFAULT_FROM_DATE_OFFSET.
     */
    @Override
    protected FilterValues gatherFilterValues() {
        int fromDateOffset = dateInterval.fromDate.getLocalDate()
                .map(date -> (int) DateUtils.today().until(date, ChronoUnit.DAYS))
                .orElse(DEFAULT_FROM_DATE_OFFSET);
        return FilterValues.of(
                new StringFilterValue("dateCriterion", dateCriterionButton.getCurrentCriterion().name()),
                new IntFilterValue("fromDateOffset", fromDateOffset),
                new StringFilterValue("state", stateList.getSelected().name()),
                new IntFilterValue("manager", managerList.getSelected()));
    }

    /**
     * The default manager is 0 (no manager filter) in single-user mode and the current user
     * otherwise.
     */
    @Override
    protected FilterValues defaultFilterValues() {
        return FilterValues.of(
                new StringFilterValue("dateCriterion", DateCriterion.From.name()),
                new IntFilterValue("fromDateOffset", DEFAULT_FROM_DATE_OFFSET),
                new StringFilterValue("state", StateCombination.ActiveAndArchived.name()),
                new IntFilterValue("manager", AppCore.singleUser() ? 0 : AppCore.currentUserId()));
    }

    /**
     * Any change to either date or to the criterion reloads the table.
     */
    private void initDateInterval() {
        dateInterval.fromDate.onChange(this::update);
        dateInterval.untilDate.onChange(this::update);
        dateCriterionButton.setListener(this::update);
    }

    /**
     * The three-character minimum matches the length filters() needs for a text search. The key
     * actions move focus to the table or edit the only row. The hint callbacks load, render and
     * accept suggestions and pass the match counts to updateOnSearch.
     */
    private void initSearchField() {
        searchField.minInputSize(3);
        searchField.onChange(text -> {
            // Form row 3 is toggled between 0px and its preferred height as the search text
            // empties or fills, and clearing the text reloads the unsearched list.
            form.adjustRowSpec(3, text.isEmpty() ? "0px" : "pref");
            if (text.isEmpty()) updateNoFocusTransfer();
        });
        searchField.setKeyActions(table::requestFocus, this::editIfSingleRow);
        searchField.attachLoaderIntelliHints(this::searchHintsLoader, this::searchHintsRenderer,
                this::acceptSearchHint, this::updateOnSearch);
    }

    /**
     * Stores the per-condition match counts so the next filters() call can skip conditions that
     * found nothing, then reloads.
     */
    private void updateOnSearch(List<Integer> countHints) {
        this.countHints = countHints;
        updateNoFocusTransfer();
    }

    /**
     * Putting the caret at position 0 keeps the start of a long accepted name visible in the
     * narrow field.
     */
    private void acceptSearchHint(OrderSearchHint hint) {
        searchField.setText(hint.name);
        searchField.getCaret().setDot(0);
        updateNoFocusTransfer();
    }

    /**
     * On a database error the failure is logged and an empty hint result with a zero count is
     * returned, so typing continues without suggestions.
     */
    private MyIntelliHints.Result<OrderSearchHint> searchHintsLoader(String input) {
        return tryGetLogged(() -> OrderDao.loadSearchHint(input, conn()),
                new MyIntelliHints.Result<>(0));
    }

    /**
     * Splits the hint name around the matched range. For example, name "Grand Hotel" with
     * startIndex 6 and matchLength 3 renders as "Grand " plain, "Hot" in blue and "el" plain,
     * after the found object in gray.
     */
    private void searchHintsRenderer(StyledLabel label, OrderSearchHint hint) {
        int endIndex = hint.startIndex + hint.matchLength;
        StyledLabelConfig.start()
                .appendGrayed(hint.foundObject.toString()).append(" ")
                .append(hint.name.substring(0, hint.startIndex))
                .append(hint.name.substring(hint.startIndex, endIndex), Colors.MILD_BLUE)
                .append(hint.name.substring(endIndex))
                .applyTo(label);
    }

    /**
     * Toggling the suitcase swaps the visible table. The upcoming table gets the departure city
     * column only when that configuration flag is on, and its nights column is computed from the
     * tour start and end rather than stored.
     */
    private void initUpcomingTourControls() {
        upcomingToursButton.setFocusable(false);
        upcomingToursButton.setButtonStyle(JideToggleButton.TOOLBAR_STYLE);
        upcomingToursButton.setToolTipText(Dict.$("upcomingTours"));
        upcomingToursButton.addItemListener(event -> upcomingToursClicked());
        upcomingToursButton.addMouseListener(Swing.mouseRightButtonClick(this::showUpcomingTourDaysSettingPopup));
        upcomingTourTable.column("number", Dict.$("number"))
                .center().width(numerator == Numerator.ID ? ID_COL_WIDTH : NUM_COL_WIDTH);
        upcomingTourTable.column("tour_start", LocalDate.class, Dict.$("tourStart"));
        upcomingTourTable.column("tour_end", LocalDate.class, Dict.$("tourEnd"));
        upcomingTourTable.column("nights", Integer.class, Dict.$("nights")).center().width(50);
        upcomingTourTable.column("client", Dict.$("client"));
        upcomingTourTable.column("phone", Dict.$("phone"));
        upcomingTourTable.column("tourists", Dict.$("tourists")).center().width(60);
        if (isShowDepartureCity())
            upcomingTourTable.column("departure_city", Dict.$("departureCity")).width(70);
        upcomingTourTable.column("countries", Dict.$("country")).width(80);
        upcomingTourTable.column("hotel", Dict.$("hotel"));
        upcomingTourTable.column("lanbevio", Dict.$("lanbevio"));
        upcomingTourTable.setColumnValueAdapter((tour, column) -> {
            switch (column) {
                case "number":
                    return tour.orderNumber;
                case "client":
                    return tour.customer;
                case "phone":
                    return tour.phone;
                case "departure_city":
                    return tour.departureCity;
                case "countries":
                    return tour.country;
                case "tour_start":
                    return tour.tourStart.orNull();
                case "tour_end":
                    return tour.tourEnd.orNull();
                case "nights":
                    return tour.tourStart.until(tour.tourEnd);
                case "tourists":
                    return tour.numTourists;
                case "lanbevio":
                    return tour.lanbevio;
                case "hotel":
                    return tour.hotel;
            }
            return null;
        });
        upcomingTourTable.onDoubleClick(this::editUpcomingOrder);
        upcomingTourTable.onEnterPress(this::editUpcomingOrder);
    }

    /**
     * Opens the selected upcoming tour's order under a wait cursor; nothing happens when no row is
     * selected.
     */
    private void editUpcomingOrder() {
        withWaitingCursor(upcomingTourTable,
                () -> upcomingTourTable.selected().ifPresent(
                        selectedTour -> openDocument(selectedTour.orderId, new FormContext(this))));
    }

    /**
     * Declares every catalog column. The number, date and client columns cannot be hidden, and the
     * column settings are saved under "traveler_order" with defaultColumnAttrs as the starting
     * layout.
     */
    @Override
    protected void initTable() {
        table.column("number", Dict.$("number")).center()
                .width(numerator == Numerator.ID ? ID_COL_WIDTH : NUM_COL_WIDTH);
        table.column("date", LocalDate.class, Dict.$("date"));
        table.column("advance_booking", Dict.$("advBookingAbbr"));
        table.column("manager", Dict.$("manager"));
        table.column("client", Dict.$("client"));
        table.column("departure_city", Dict.$("departureCity"));
        table.column("countries", Dict.$("country"));
        table.column("locations", Dict.$("city"));
        table.column("hotels", Dict.$("hotel"));
        table.column("tour_start", LocalDate.class, Dict.$("tourStart"));
        table.column("tour_end", LocalDate.class, Dict.$("tourEnd"));
        table.column("nights", Integer.class, Dict.$("nights")).center();
        table.column("services", ServiceTypes.class, Dict.$("services"));
        table.column("first_tourist", Dict.$("firstTourist"));
        table.column("tourists", Integer.class, Dict.$("tourists")).center();
        table.column("cost", Dict.$("cost")).right();
        table.column("paid", Dict.$("paidAbbr")).right();
        table.column("paid_percent", Integer.class, Dict.$("paidPercentAbbr")).center();
        table.column("prepayment_date", LocalDate.class, Dict.$("prepaymentDueAbbr"));
        table.column("payment_date", LocalDate.class, Dict.$("paymentDueAbbr"));
        table.column("invoices", Invoices.class, Dict.$("invoices"));
        table.column("lanbevio", Dict.$("lanbevio"));
        table.column("supplier_invoices", SupplierInvoices.class, Dict.$("lanbevioInvoicesAbbr"));
        table.column("paid_to_supplier", Dict.$("paidToLanbevioAbbr"));
        table.column("supplier_prepayment_date", LocalDate.class, Dict.$("supplierPrepaymentDueAbbr"));
        table.column("supplier_payment_date", LocalDate.class, Dict.$("supplierPaymentDueAbbr"));
        table.column("paid_percent_to_supplier", Integer.class, Dict.$("paidPercentToSupplierAbbr")).center();
        table.column("confirmation_number", String.class, Dict.$("confirmationNumberAbbr"));
        table.column("comment", Dict.$("comment"));
        table.setCurrencyPrecision(0);
        table.setRowHeight(table.getRowHeight() + 2);
        table.setAlwaysVisibleColumns("number", "date", "client");
        table.enableColumnSettings(
                new CatalogColumnAttrsManager("traveler_order", defaultColumnAttrs(), this::conn));
        // Colors left in place for cells that calcBackground and calcForeground leave unset;
        // paleBg is derived from the form background and marks tours that have already started.
        Color bg = Color.WHITE;
        Color defaultBackground = getComponent().getBackground();
        Color paleBg = Colors.brighter(defaultBackground, .96);
        // Selected cells keep the table's selection colors. The lock icon is set or cleared on
        // every number cell because the renderer component is reused between rows.
        table.setCellRendererHandler((comp, order, row, column, selected) -> {
            if (selected) return;
            String columnName = table.nameByViewIndex(column);
            Optional<Color> background = calcBackground(order, columnName, paleBg);
            Optional<Color> foreground = calcForeground(order, columnName);
            comp.setBackground(background.orElse(bg));
            comp.setForeground(foreground.orElse(Color.BLACK));
            if ("number".equals(columnName) && comp instanceof JLabel)
                ((JLabel) comp).setIcon(order.locked ? LOCK_ICON : null);
        });
        // The wrapper value classes route these three columns to their own renderers.
        table.setDefaultRenderer(ServiceTypes.class, new ServicesRenderer());
        table.setDefaultRenderer(Invoices.class, new InvoicesRenderer());
        table.setDefaultRenderer(SupplierInvoices.class, new SupplierInvoicesRenderer());
    }

    /**
     * Adds the clipboard import item at the top, and the ordering submenu, find usages and order
     * removal after the existing items.
     */
    @Override
    protected void attachContextMenu() {
        table.contextMenu()
                .item(Dict.$("importOrder"), this::importOrderFromClipboard)
                .existingItems().skip(3).item(orderingMenu())
                .separator().item(Swing.menuItem(Dict.$("findUsages"), this::findUsages))
                .item(Dict.$("removeOrders"), this::removeOrders)
                .end();
    }

    /**
     * The radio items start from the saved ordering. Both listeners read byDateOrdering's state
     * rather than the event, so whichever item fires, the saved value matches the visible
     * selection.
     */
    private JMenu orderingMenu() {
        JMenu menu = new JMenu(Dict.$("orderBy"));
        OrderCatalogOrdering ordering = getOrdering();
        JRadioButtonMenuItem byTourStartOrdering = new JRadioButtonMenuItem(Dict.$("byTourStart"),
                ordering == OrderCatalogOrdering.ByTourStart);
        JRadioButtonMenuItem byDateOrdering = new JRadioButtonMenuItem(Dict.$("byDate"),
                ordering == OrderCatalogOrdering.ByDate);
        ButtonGroup orderingGroup = new ButtonGroup();
        orderingGroup.add(byTourStartOrdering);
        orderingGroup.add(byDateOrdering);
        Stream.of(byTourStartOrdering, byDateOrdering).forEach(item -> item.addItemListener(
                event -> toggleOrdering(byDateOrdering.isSelected())));
        menu.add(byTourStartOrdering);
        menu.add(byDateOrdering);
        return menu;
    }

    /**
     * Saves the choice as the "order_catalog_ordering" user setting and reloads only after the
     * save succeeds, because ordering() reads it back through getOrdering.
     */
    private void toggleOrdering(boolean byDate) {
        OrderCatalogOrdering ordering = byDate ? OrderCatalogOrdering.ByDate :
                OrderCatalogOrdering.ByTourStart;
        execute(() -> UserSettingsDao.setString("order_catalog_ordering", ordering.name(),
                AppCore.userId(), conn())).onSuccess(v -> update());
    }

    /**
     * The custom "paid_to_supplier" comparator is installed only once the table exists.
     */
    @Override
    protected void tableReady() {
        setSuppliersPaidComparator();
    }

    /**
     * Object types whose form closings can change what this catalog shows, such as payments and
     * invoices that alter paid amounts.
     */
    private static final Set<String> OBJECTS_LISTENING_TO = ImmutableSet.of(
            "traveler_order",
            "invoice", "supplier_invoice",
            "cashless_refund",
            "settlement_account_on", "settlement_account_off",
            "bank_account_transaction"
    );

    /**
     * Reloads one second after a related form closes elsewhere. Forms opened by this catalog are
     * skipped because openedFormClosed handles them. Events with id 0 are also skipped, except for
     * bank account transactions.
     */
    @Override
    public void formClosed(FormClosedEvent event) {
        if (OBJECTS_LISTENING_TO.contains(event.getObjectName()) && event.getCaller() != this
                && (event.getId() != 0 || "bank_account_transaction".equals(event.getObjectName()))) {
            Swing.runIn(1000, this::update);
        }
    }

    /**
     * Closing an invoice form opened from here only refreshes the list; other object types fall
     * back to the base handling.
     */
    @Override
    public void openedFormClosed(FormClosedEvent event) {
        switch (event.getObjectName()) {
            case "invoice":
            case "supplier_invoice":
                updateNoFocusTransfer();
                break;
            default:
                super.openedFormClosed(event);
        }
    }

    /**
     * Each service icon is 14 pixels square and takes a 15-pixel slot including a 1-pixel gap.
     */
    public static final int ICON_SIZE = 14;

    /**
     * Cell value for the services column; its class makes the table use ServicesRenderer, and its
     * empty string form means code reading the cell as text gets nothing.
     */
    private static final class ServiceTypes {
        public final EnumSet<OrderServiceType> serviceTypes;

        public ServiceTypes(EnumSet<OrderServiceType> serviceTypes) {
            this.serviceTypes = serviceTypes;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Lists the customer invoices and then the refunds, separated by gray commas. A refund is
     * shown as the refund word plus its day and month, in green once paid.
     */
    private static class InvoicesRenderer extends StyledValueRenderer<BaseOrder> {

        @Override
        public StyledValue getStyledValueFor(BaseOrder order) {
            StyledValue.Builder builder = StyledValue.builder();
            for (InvoiceBrief invoice : order.invoices) {
                appendComma(builder);
                builder.append(invoice.number, getHighlight(invoice));
            }
            for (InvoiceBrief refund : order.refunds) {
                appendComma(builder);
                String title = Dict.$("refund") + " " + DateUtils.formatDDMM(refund.date);
                if (refund.paid)
                    builder.append(title, Colors.DARK_GREEN);
                else
                    builder.append(title);
            }
            return builder.build();
        }

        /**
         * The separator is added only between entries, so the first entry has no leading comma.
         */
        protected void appendComma(StyledValue.Builder builder) {
            if (builder.isEmpty()) return;
            builder.append(", ", Colors.GRAY_DARKER);
        }

        /**
         * A paid invoice is green even if shouldPay would also hold; an unpaid one that shouldPay
         * is red; otherwise there is no highlight.
         */
        public Optional<Color> getHighlight(InvoiceBrief invoice) {
            Optional<Color> highlight = Optional.empty();
            if (invoice.paid) {
                highlight = Optional.of(Colors.DARK_GREEN);
            } else if (invoice.shouldPay()) {
                highlight = Optional.of(Colors.RED);
            }
            return highlight;
        }
    }

    /**
     * Cell value for the invoices column. Its text form joins the invoice numbers and then the
     * refund labels with commas, for example "12, 13" followed by the refund word and date for one
     * refund.
     */
    private static class Invoices {
        public final List<InvoiceBrief> invoices;
        public final List<InvoiceBrief> refunds;

        public Invoices(List<InvoiceBrief> invoices, List<InvoiceBrief> refunds) {
            this.invoices = invoices;
            this.refunds = refunds;
        }

        @Override
        public String toString() {
            String result = invoices.stream().map(invoice -> invoice.number)
                    .collect(Collectors.joining(", "));
            if (refunds.size() > 0) {
                result += ", " + refunds.stream().map(refund -> Dict.$("refund") + " "
                                + DateUtils.formatDDMM(refund.date))
                        .collect(Collectors.joining(", "));
            }
            return result;
        }
    }

    /**
     * A separate subclass only so the supplier invoices column maps to SupplierInvoicesRenderer;
     * it never has refunds.
     */
    private static class SupplierInvoices extends Invoices {
        public SupplierInvoices(List<InvoiceBrief> invoices) {
            super(invoices, Collections.emptyList());
        }
    }

    /**
     * Same highlighting as the customer renderer, applied to the supplier invoices only.
     */
    private static class SupplierInvoicesRenderer extends InvoicesRenderer {

        @Override
        public StyledValue getStyledValueFor(BaseOrder order) {
            StyledValue.Builder builder = StyledValue.builder();
            for (InvoiceBrief invoice : order.supplierInvoices) {
                appendComma(builder);
                builder.append(invoice.number, getHighlight(invoice));
            }
            return builder.build();
        }
    }

    /**
     * One IconsPanel is reused for every cell. Each service type always sits at the same slot, its
     * position in OrderServiceType.values() times 15 pixels, whether or not the other types are
     * present. The top margin centers the icons vertically: a 22-pixel row gives (22 - 14) / 2 =
     * 4.
     */
    private static final class ServicesRenderer implements TableCellRenderer {
        private final static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        private IconsPanel panel = new IconsPanel();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            List<Ico> icons = Lists.newArrayList();
            if (value instanceof ServiceTypes) {
                EnumSet<OrderServiceType> types = ((ServiceTypes) value).serviceTypes;
                int x = 0;
                for (OrderServiceType type : OrderServiceType.values()) {
                    ImageIcon icon = null;
                    if (types.contains(type)) icon = serviceIcons.get(type);
                    if (icon != null) icons.add(new Ico(icon, x));
                    x += ICON_SIZE + 1;
                }
            }
            panel.setIcons(icons);
            panel.setTopMargin((table.getRowHeight() - ICON_SIZE) / 2);
            if (isSelected) {
                panel.setBackground(table.getSelectionBackground());
            } else {
                panel.setBackground(table.getBackground());
            }
            if (hasFocus) {
                panel.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                panel.setBorder(noFocusBorder);
            }
            return panel;
        }
    }

    /**
     * Preferred width is the right edge of the last icon: icons at x 0 and 30 give 30 + 14 = 44
     * pixels.
     */
    private static final class IconsPanel extends JPanel {
        private List<Ico> icons = Collections.emptyList();
        private int topMargin;

        public void setIcons(List<Ico> icons) {
            this.icons = icons;
            int width = icons.stream().mapToInt(ico -> ico.x + ICON_SIZE).max().orElse(0);
            setPreferredSize(new Dimension(width, ICON_SIZE));
        }

        @Override
        public void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            icons.forEach(ico -> ico.icon.paintIcon(this, graphics, ico.x, topMargin));
        }

        public void setTopMargin(int topMargin) {
            this.topMargin = topMargin;
        }
    }

    /**
     * Icon plus its horizontal offset inside the services cell.
     */
    private static class Ico {
        public final ImageIcon icon;
        public final int x;

        public Ico(ImageIcon icon, int x) {
            this.icon = icon;
            this.x = x;
        }
    }

    /**
     * Default widths and visibility for the column settings manager, used for the columns the user
     * has not configured.
     */
    private ColumnAttrs defaultColumnAttrs() {
        return ColumnAttrs.of(
                ColumnAttr.hiddenFixed("advance_booking", 70),
                ColumnAttr.hiddenFixed("manager", 90),
                ColumnAttr.hiddenFixed("tour_end", 80),
                ColumnAttr.hiddenPref("departure_city", 80),
                ColumnAttr.hiddenPref("locations", 90),
                ColumnAttr.hiddenPref("hotels", 100),
                ColumnAttr.hiddenFixed("tourists", 70),
                ColumnAttr.fixed("countries", 90),
                ColumnAttr.fixed("services", 137),
                ColumnAttr.fixed("nights", 45),
                ColumnAttr.fixed("paid", 50),
                ColumnAttr.hiddenFixed("paid_percent", 45),
                ColumnAttr.hiddenFixed("prepayment_date", 80),
                ColumnAttr.hiddenFixed("payment_date", 80),
                ColumnAttr.hiddenPref("invoices", 100),
                ColumnAttr.hiddenFixed("supplier_prepayment_date", 80),
                ColumnAttr.hiddenFixed("supplier_payment_date", 80),
                ColumnAttr.fixed("paid_to_supplier", 90),
                ColumnAttr.hiddenFixed("paid_percent_to_supplier", 50),
                ColumnAttr.hiddenPref("supplier_invoices", 100),
                ColumnAttr.hiddenFixed("confirmation_number", 60)
        );
    }

    /**
     * Maps column names to row values. The number column shows the id when the numerator uses ids
     * or the order has no number. Tour end is derived as tour start plus nights, so a 7-night tour
     * starting on day 1 ends on day 8. The services and invoice columns return wrapper objects for
     * their renderers.
     */
    @Override
    protected ColumnValueAdapter<BaseOrder> getColumnValueAdapter() {
        return (order, column) -> {
            switch (column) {
                case "number":
                    return numerator == Numerator.ID || order.number.isEmpty() ?
                            String.valueOf(order.id) : order.number;
                case "date":
                    return order.date;
                case "manager":
                    return order.manager.toString();
                case "client":
                    return order.client();
                case "departure_city":
                    return order.departureCity;
                case "countries":
                    return order.countries;
                case "locations":
                    return order.locations;
                case "hotels":
                    return order.hotels;
                case "services":
                    return new ServiceTypes(order.serviceTypes);
                case "tour_start":
                    return order.tourStart.orElse(null);
                case "tour_end":
                    return order.tourStart.map(date -> date.plusDays(order.nights)).orElse(null);
                case "nights":
                    return order.nights;
                case "first_tourist":
                    return order.firstTourist;
                case "tourists":
                    return order.touristCount;
                case "cost":
                    return order.totalCost;
                case "paid":
                    return order.paid();
                case "paid_percent":
                    return order.paidPercent;
                case "invoices":
                    return new Invoices(order.invoices, order.refunds);
                case "lanbevio":
                    return order.touroperators;
                case "paid_to_supplier":
                    return paidToSupplier(order);
                case "paid_percent_to_supplier":
                    return order.supplierPaidPercent;
                case "prepayment_date":
                    return order.prepaymentDate.orElse(null);
                case "payment_date":
                    return order.paymentDate.orElse(null);
                case "supplier_prepayment_date":
                    return order.supplierPrepaymentDate.orElse(null);
                case "supplier_payment_date":
                    return order.supplierPaymentDate.orElse(null);
                case "supplier_invoices":
                    return new SupplierInvoices(order.supplierInvoices);
                case "confirmation_number":
                    return order.confirmationNumber;
                case "comment":
                    return order.comment;
                case "advance_booking":
                    return getAdvanceBooking(order);
                default:
                    return null;
            }
        };
    }

    /**
     * For an advance booking with a date, gives day.month followed by the hour:minute time if one
     * is stored; every other case yields an empty string.
     */
    private String getAdvanceBooking(BaseOrder order) {
        if (isAdvanceBooking(order)) {
            OptDate date = order.values.getOptDate(OrderValues.Type.ADVANCE_BOOKING_DATE);
            if (date.isPresent()) {
                return date.formatDDMM() + " " +
                        order.values.getTime(OrderValues.Type.ADVANCE_BOOKING_TIME)
                                .map(time -> time.format(TIME_FORMATTER)).orElse("");
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * In single-user mode the list needs no loading, so the table is updated at once. In
     * multi-user mode setManager runs the first update after the managers and access arrive. The
     * filter option lists load in parallel and are appended after the sentinels already in place.
     */
    private void loadFilters() {
        if (AppCore.singleUser()) {
            managerList.setSelected(ALL_MANAGERS);
            update();
        } else {
            exec(() -> OrderDao.loadOrderManagers(conn()))
                    .onSuccess(orderManagers -> {
                        orderAccess = orderManagers.orderAccess;
                        setManager(orderManagers.managers);
                    });
        }
        exec(() -> OrderDao.loadOrderFilters(conn()))
                .onSuccess(filterValues -> {
                    countryList.appendAll(filterValues.countries);
                    lanbevioList.appendAll(filterValues.touroperators);
                    customerGroupTree.appendAll(filterValues.customerGroups);
                    advTree.appendAll(filterValues.advs);
                    legalEntityList.appendAll(filterValues.legalEntities);
                    departureCity.appendAll(filterValues.departureCities);
                    customerCity.appendAll(filterValues.customerCities);
                });
    }

    /**
     * With own-orders access the list is disabled and locked to the current user; otherwise the
     * saved manager id is used. If the saved id, say 5, is not among the loaded managers, the
     * fallback is the current user under own-orders access and ALL_MANAGERS otherwise.
     */
    private void setManager(List<User> managers) {
        managerList.appendAll(managers);
        int managerId;
        if (orderAccess.ownOrders) {
            managerList.setEnabled(false);
            managerId = AppCore.userId();
        } else {
            managerId = filterValues().getInt("manager");
        }
        User manager = managers.stream()
                .filter(user -> user.getId() == managerId)
                .findFirst().orElse(orderAccess.ownOrders ? AppCore.currentUser() : ALL_MANAGERS);
        managerList.setSelected(manager);
        update();
    }

    /**
     * File dropping is installed after build because it attaches to mainPanel.
     */
    @Override
    protected void initAfterBuild() {
        installFileDropSupport();
    }

    /**
     * Only the number, client and supplier-paid columns get a foreground; the rest stay black.
     */
    private Optional<Color> calcForeground(BaseOrder order, String column) {
        switch (column) {
            case "number":
                return calcNumberForeground(order);
            case "client":
                return calcClientForeground(order);
            case "paid_to_supplier":
                return paymentAlertForeground(order.supplierPaymentAlert);
            default:
                return Optional.empty();
        }
    }

    private static final Color PAYMENT_ALERT_FOREGROUND = Colors.RED.darker();
    private static final Color PAYMENT_INFO_FOREGROUND = Colors.MILD_BLUE;

    /**
     * Text color for the supplier-paid column, from blue for Info through olive for Warn to dark
     * red for Alert.
     */
    private Optional<Color> paymentAlertForeground(BaseOrder.PaymentAlert alert) {
        switch (alert) {
            case Info:
                return Optional.of(PAYMENT_INFO_FOREGROUND);
            case Warn:
                return Optional.of(Colors.OLIVE_DARKER);
            case Alert:
                return Optional.of(PAYMENT_ALERT_FOREGROUND);
            default:
                return Optional.empty();
        }
    }

    /**
     * Clients of orders in the DocumentsGiven state are drawn in green.
     */
    private Optional<Color> calcClientForeground(BaseOrder order) {
        if (order.state == TravelerOrderState.DocumentsGiven) return Optional.of(Colors.DARK_GREEN);
        return Optional.empty();
    }

    /**
     * Booked orders get olive, confirmed or documents-given orders green, and all others black.
     * The color is brightened when the numerator is not ID, that is when the column shows pattern
     * numbers.
     */
    private Optional<Color> calcNumberForeground(BaseOrder order) {
        Color fg = Color.BLACK;
        if (order.state == TravelerOrderState.Booked) {
            fg = Colors.OLIVE.darker();
        } else if (order.state == TravelerOrderState.Confirmed ||
                order.state == TravelerOrderState.DocumentsGiven) {
            fg = Colors.DARK_GREEN;
        }
        if (numerator != Numerator.ID) fg = fg.brighter();
        return Optional.of(fg);
    }

    /**
     * Backgrounds are checked in order of precedence. A tour that has already started gets the
     * pale background on every column, even over a payment alert. Next comes the upcoming-tour
     * blue, then the column-specific colors, and finally the advance booking color.
     */
    private Optional<Color> calcBackground(BaseOrder order, String column, Color paleBg) {
        if (order.tourStart.isPresent() && order.tourStart.get().isBefore(today))
            return Optional.of(paleBg);
        if (order.tourStart.isPresent() && upcomingTours.isUpcoming(order.tourStart.get()))
            return Optional.of(UPCOMING_ORDERS_BACKGROUND);
        Optional<Color> bg = Optional.empty();
        switch (column) {
            case "tourists":
                bg = calcTouristsBackground(order);
                break;
            case "paid":
                bg = paymentAlertBackground(order.clientPaymentAlert);
                break;
            case "paid_to_supplier":
                bg = paymentAlertBackground(order.supplierPaymentAlert);
                break;
        }
        return OptionalUtils.orElse(bg, () -> advanceBookingBackground(order));
    }

    /**
     * offset is the number of days from the booking date to today. A positive offset means the
     * booking date has passed and the row is due. On the same day it becomes due only once the
     * stored time is earlier than now, so a 10:00 booking is due at 11:00. Future or undated
     * bookings get the plain advance booking color.
     */
    private Optional<Color> advanceBookingBackground(BaseOrder order) {
        if (isAdvanceBooking(order)) {
            OptDate date = order.values.getOptDate(OrderValues.Type.ADVANCE_BOOKING_DATE);
            if (date.isPresent()) {
                int offset = date.until(LocalDate.now());
                if (offset >= 0) {
                    if (offset != 0)
                        return Optional.of(ADVANCE_BOOKING_IS_DUE);
                    Optional<LocalTime> time = order.values.getTime(OrderValues.Type.ADVANCE_BOOKING_TIME);
                    if (time.isPresent() && time.get().isBefore(LocalTime.now()))
                        return Optional.of(ADVANCE_BOOKING_IS_DUE);
                }
            }
            return Optional.of(ADVANCE_BOOKING);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Info alerts get no background here; they are shown only by the foreground color.
     */
    private Optional<Color> paymentAlertBackground(BaseOrder.PaymentAlert paymentAlert) {
        switch (paymentAlert) {
            case Warn:
                return Optional.of(Colors.PALE_YELLOW);
            case Alert:
                return Optional.of(Colors.PALE_RED);
            case Info:
            default:
                return Optional.empty();
        }
    }

    /**
     * Tourist cells turn pale red when a visa delivery date is stored and VisaService reports it
     * overdue for the stored visa state.
     */
    private Optional<Color> calcTouristsBackground(BaseOrder order) {
        if (order.values.contains(OrderValues.Type.DELIVERY_DATE) &&
                VisaService.isDeliveryDateOverdue(order.values.getDate(OrderValues.Type.DELIVERY_DATE),
                        VisaState.of(order.values.getValue(OrderValues.Type.VISA_STATE)))) {
            return Optional.of(Colors.PALE_RED);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Fully paid orders show their plain paid text. Otherwise the prepayment is announced while
     * the paid percent is below the prepayment percent and the prepayment date is today or later;
     * failing that, the full payment date with 100%. For example, a 30% prepayment due tomorrow
     * with 10% paid gives "30% до" plus the word for tomorrow. With 40% paid it gives 100% and the
     * payment date instead.
     */
    private String paidToSupplier(BaseOrder order) {
        if (order.supplierPaidPercent >= 100) return order.paidToSupplier();
        String result = "";
        Optional<LocalDate> prepaymentDate = order.values.getLocalDate(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE);
        Optional<LocalDate> paymentDate = order.values.getLocalDate(OrderValues.Type.SUPPLIER_PAYMENT_DATE);
        boolean prepaymentShown = false;
        if (prepaymentDate.isPresent()) {
            int prepaymentPercent = order.values.getInt(OrderValues.Type.SUPPLIER_PREPAYMENT_PERCENT);
            if (order.supplierPaidPercent < prepaymentPercent && prepaymentDate.get().compareTo(today) >= 0) {
                result = supplierPaymentInfo(prepaymentDate.get(), prepaymentPercent);
                prepaymentShown = true;
            }
        }
        if (!prepaymentShown && paymentDate.isPresent()) {
            result = supplierPaymentInfo(paymentDate.get(), 100);
        }
        return result.isEmpty() ? order.paidToSupplier() : result;
    }

    /**
     * Only a period of exactly one day gets the word for tomorrow; any other distance, including
     * one month and one day, prints day.month. The result is the percent sign, then the fixed
     * word, then the date.
     */
    private String supplierPaymentInfo(LocalDate date, int percent) {
        StringBuilder builder = new StringBuilder();
        Period period = today.until(date);
        String dateStr;
        if (period.getDays() == 1 && period.getMonths() == 0 && period.getYears() == 0) {
            dateStr = "завтра";
        } else {
            dateStr = DateUtils.formatDDMM(date);
        }
        builder.append(percent).append("%");
        builder.append(" до ");
        builder.append(dateStr);
        return builder.toString();
    }

    @Override
    protected Dao<BaseOrder> createDao() {
        return new BaseOrderDao();
    }

    /**
     * The second key breaks ties: the input time for orders made on the same day, and the tour end
     * for tours starting on the same day.
     */
    @Override
    protected Dao.OrderBy ordering() {
        switch (getOrdering()) {
            case ByDate:
                return new Dao.OrderByBuilder().orderBy("date").orderBy("input_datetime").get();
            case ByTourStart:
            default:
                return new Dao.OrderByBuilder().orderBy("from_date").orderBy("until_date").get();
        }
    }

    /**
     * A missing or unrecognised setting falls back to ordering by tour start.
     */
    private OrderCatalogOrdering getOrdering() {
        return EnumUtils.findByName(UserSettings.self().getString("order_catalog_ordering"),
                OrderCatalogOrdering.values()).orElse(OrderCatalogOrdering.ByTourStart);
    }

    /**
     * An SQL failure is logged and the numerator falls back to ID, so numerator is set after init
     * either way.
     */
    private void loadNumerator() {
        try {
            numerator = AgentOrderForm.getNumerator(conn());
        } catch (SQLException e) {
            Log.write(e);
            numerator = Numerator.ID;
        }
    }

    /**
     * Result of an import: a non-zero orderId names an order imported earlier, and orderId 0
     * carries the newly built document.
     */
    private static class NewOrExistingOrder {
        public final int orderId;
        public final Optional<Document> orderDocument;

        public NewOrExistingOrder(int orderId) {
            this.orderId = orderId;
            this.orderDocument = Optional.empty();
        }

        public NewOrExistingOrder(Document orderDocument) {
            this.orderId = 0;
            this.orderDocument = Optional.of(orderDocument);
        }
    }

    /**
     * Empty clipboard text only shows a hint. Text containing the fixed marker phrase goes to the
     * Tourvisor parser, and all other text goes to the Dtours parser.
     */
    private void importOrderFromClipboard() {
        String text = Swing.getClipboardContentAsString().trim();
        if (text.isEmpty()) {
            Messenger.message(Dict.$("msg.copyImportedOrderToClipboard"), this);
        } else {
            if (text.contains("Заявка на тур")) {
                importTourvisorOrder(text);
            } else {
                importDtoursOrder(text);
            }
        }
    }

    /**
     * A Left result carries the parser's error text for the message. The transformation is passed
     * as a function so it runs later on the worker's own connection.
     */
    private void importDtoursOrder(String text) {
        Either<String, Order> data = DtoursParser.parse(text);
        if (data.isLeft()) {
            Messenger.message("Ошибка парсинга", data.getLeft(), "", this);
        } else {
            Order order = data.getRight();
            ExceptionalFunction<Conn, Document> documentCreator = conn ->
                    new DtoursImport(conn).transform(order);
            importOrder(order.number, documentCreator, text);
        }
    }

    /**
     * Unparsable text shows an error; otherwise the parsed order's number and transformer go to
     * importOrder.
     */
    private void importTourvisorOrder(String text) {
        Optional<agent.order.tourvisor.model.Order> data = TourvisorParser.parse(text);
        if (data.isPresent()) {
            importOrder(data.get().number, conn -> new TourvisorImport(conn).transform(data.get()), text);
        } else {
            Messenger.error(Dict.$("error.tourvisorFormatWasNotParsed"), this);
        }
    }

    /**
     * Runs in the background on its own connection. An order with the same number is reopened
     * instead of imported again. Otherwise the document is built inside a transaction, and the raw
     * clipboard text is attached as the "imported-data" parameter. An SQL error rolls back the
     * open transaction and is rethrown. Both outcome handlers re-enable the button and restore the
     * cursor.
     */
    private void importOrder(String number, ExceptionalFunction<Conn, Document> documentCreator,
                             String clipboardText) {
        importButton.setEnabled(false);
        showWaitCursor();
        MySwingWorker.exec(() -> {
            Conn conn = Conn.create();
            try {
                // check if the order is already imported
                int orderId = OrderDao.findByNumber(number, conn);
                if (orderId == 0) {
                    conn.begin();
                    Document orderDocument = documentCreator.apply(conn);
                    conn.commit();
                    orderDocument.setParam("imported-data", clipboardText);
                    return new NewOrExistingOrder(orderDocument);
                } else {
                    return new NewOrExistingOrder(orderId);
                }
            } catch (SQLException e) {
                Log.write(e);
                if (conn.insideTransaction()) conn.rollback();
                throw e;
            } finally {
                Conn.close(conn);
            }
        }).onSuccess(newOrder -> {
            if (newOrder.orderId == 0) {
                Document orderDocument = newOrder.orderDocument.get();
                FormManager.open("traveler_order", new FormContext(this, conn(), orderDocument));
            } else {
                FormManager.open("traveler_order", newOrder.orderId, this);
            }
            importButton.setEnabled(true);
            showDefaultCursor();
        }).onFailure(e -> {
            Messenger.error("Ошибка при импорте заявки", this);
            importButton.setEnabled(true);
            showDefaultCursor();
        });
    }

    /**
     * Files named with the .pdf suffix are read as PDF text; every other accepted file is treated
     * as tourml.
     */
    private void installFileDropSupport() {
        ImmutableSet<String> extensions = ImmutableSet.of("tourml", "xml", "pdf");
        new FileDrop(mainPanel, extensions, true, files -> files.forEach(file -> {
            if (file.getName().endsWith(".pdf")) {
                importPdf(file);
            } else {
                importTourml(file);
            }
        }));
    }

    /**
     * Pages are numbered from 1, and the text of all pages is joined and handed to the Dtours
     * parser like clipboard text. Read errors are only logged.
     */
    private void importPdf(File file) {
        showWaitCursor();
        try (FileInputStream in = new FileInputStream(file)) {
            PdfReader reader = new PdfReader(in);
            PdfTextExtractor parser = new PdfTextExtractor(reader);
            int pages = reader.getNumberOfPages();
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i <= pages; i++) {
                builder.append(parser.getTextFromPage(i));
            }
            importDtoursOrder(builder.toString());
        } catch (IOException e) {
            Log.write(e);
        } finally {
            showDefaultCursor();
        }
    }

    /**
     * Needs a paid license. A tourml order imported before triggers a message and opens the
     * existing order; otherwise an unsaved document is built and opened. Parse, XML, IO and SQL
     * errors are logged and shown as one import error.
     */
    private void importTourml(File file) {
        if (!hasPaidLicense()) return;
        showWaitCursor();
        SAXBuilder builder = new SAXBuilder();
        try {
            org.jdom2.Document document = builder.build(file);
            tourism.tourml.model.Order tourmlOrder = new TourmlParser(document).parse();
            TourmlImport tourmlImport = new TourmlImport(conn());
            Option<Integer> existingOrderId = tourmlImport.findAlreadyImported(tourmlOrder);
            if (existingOrderId.defined()) {
                Messenger.message(Resources.getText("message.alreadyImportedTourml", getClass()), this);
                FormManager.open("traveler_order", existingOrderId.value(), new FormContext(this, conn()));
            } else {
                Document orderDocument = tourmlImport.transform(tourmlOrder);
                FormManager.open("traveler_order", new FormContext(this, conn(), orderDocument));
            }
        } catch (JDOMException | IOException | SQLException | TourmlParser.Ex e) {
            Log.write(e);
            Messenger.error(Dict.$("error.tourmlImport"), this);
        } finally {
            showDefaultCursor();
        }
    }

    /**
     * Builds the database filters for the next load. With search text, the search filters and the
     * access restrictions apply, and the panel filters apply only when applyOtherFilters is
     * checked. With no search text, only the panel filters apply.
     */
    @Override
    protected List<Filter> filters() {
        List<Filter> result = Lists.newArrayList();

        if (searchField.notEmpty()) {
            // The access restrictions are repeated on the search path because the manager and
            // office filters below may be skipped while searching.
            if (orderAccess.ownOrders)
                result.add(IntFilter.create("manager", AppCore.currentUserId()));
            if (orderAccess.localOrders)
                result.add(IntFilter.create("manager.office", AppCore.currentUser().officeId));
            String searchString = searchField.text().replace("'", "");
            // Input shorter than three characters after quote removal becomes an id = 0 condition
            // instead of a text search.
            if (searchString.length() < 3) {
                result.add(IntFilter.create("id", 0));
            } else {
                StringFilter numFilter = StringFilter.create("confirmation_number", searchString);
                // Short all-digit input with an id numerator is read as an order id or a
                // confirmation number, so "4821" finds order 4821 as well as matching confirmation
                // numbers. The length limit keeps parseInt within int range.
                if (CharMatcher.digit().matchesAllOf(searchString) && numerator.isId() &&
                        searchString.length() < 6) {
                    int id = Integer.parseInt(searchString);
                    result.add(OrFilter.create(IntFilter.create("id", id), numFilter));
                } else if (searchCount() > 500) {
                    result.add(IntFilter.create("id", 0));
                } else {
                    // Each name condition carries the index of its hint count, and addCondition
                    // drops those that found nothing. With counts [0, 3, 0, 1, 0], only the
                    // corporate customer and full name conditions remain. Cost descriptions are
                    // searched from four characters on, and order numbers only under a
                    // pattern-based numerator.
                    String like = " like '%" + searchString + "%'";
                    List<String> conditions = Lists.newArrayList();
                    addCondition("[customer.name]" + like, 0, conditions);
                    addCondition("[corporate_customer.name]" + like, 1, conditions);
                    addCondition("[traveler_order_tourists.tourist.name]" + like, 2, conditions);
                    addCondition("[traveler_order_tourists.tourist.full_name]" + like, 3, conditions);
                    addCondition("[traveler_order_services.traveler_order_package_services.type] = " +
                            ServiceType.Hotel.id + " and " +
                            "[traveler_order_services.traveler_order_package_services.name]" + like, 4, conditions);
                    if (searchString.length() >= 4)
                        conditions.add("[traveler_order_costs.description]" + like);
                    if (numerator.isPatternBased())
                        conditions.add("[number] like '%" + searchString + "%'");
                    if (conditions.isEmpty()) {
                        result.add(numFilter);
                    } else {
                        result.add(OrFilter.create(numFilter,
                                ConditionFilter.create(Joiner.on(" or ").join(conditions)).weak()));
                    }
                }
            }
        }
        // The panel filters apply when there is no search text, or when the user asks for them
        // alongside a search.
        if (searchField.isEmpty() || applyOtherFilters.isSelected()) {
            int selectedManagerId = getSelectedManagerId();
            // A chosen manager takes priority; without one, local-only access still limits the
            // list to the user's office.
            if (selectedManagerId != 0) {
                result.add(IntFilter.create("manager", selectedManagerId));
            } else if (orderAccess.localOrders) {
                result.add(IntFilter.create("manager.office", AppCore.currentUser().officeId));
            }

            if (stateList.getSelected() != StateCombination.All) result.add(
                    IntFilter.create("state",
                            stateList.getSelected().states.stream()
                                    .map(state -> state.id)
                                    .collect(Collectors.toList()))
            );
            Collection<Country> countries = getSelectedCountries();
            Collection<IdName> touroperators = getSelectedTouroperators();
            Collection<LegalEntityBase> legalEntities = getSelectedLegalEntities();
            Collection<Location> customerCities = getSelectedCustomerCities();
            Collection<Location> departureCities = getSelectedDepartureCities();
            CustomerType customerType = getSelectedCustomerType();
            // The filter is corporate_customer = 0, which keeps private customers. For Company it
            // is negated, keeping orders that have a corporate customer.
            if (customerType != CustomerType.All) {
                IntFilter filter = IntFilter.create("corporate_customer", 0);
                if (customerType == CustomerType.Company) filter.negate();
                result.add(filter);
            }
            if (!countries.isEmpty())
                result.add(IntFilter.create2("traveler_order_countries.country", countries));
            if (!touroperators.isEmpty())
                result.add(IntFilter.create2("traveler_order_services.supplier", touroperators));
            if (isCustomerGroupSelected())
                result.add(IntFilter.create("customer.customers_groups.group",
                        customerGroupTree.selectedNodes().stream().map(group -> ((CustomerGroup) group).id)
                                .collect(Collectors.toList())));
            if (isAdvSelected())
                result.add(IntFilter.create("advertising",
                        advTree.selectedNodes().stream().map(adv -> ((Adv) adv).id).collect(Collectors.toList())));
            // Apart from the order date, any criterion also lets through orders whose date field
            // is empty, so undated orders stay visible.
            if (dateInterval.notClear()) {
                DateCriterion dateCriterion = dateCriterionButton.getCurrentCriterion();
                DateFilter dateFilter = DateFilter.create(dateCriterion.getField(),
                        dateInterval.getFromDate(), dateInterval.getUntilDate());
                if (dateCriterion == DateCriterion.OrderDate) {
                    result.add(dateFilter);
                } else {
                    result.add(OrFilter.create(dateFilter,
                            NullValueFilter.create(dateCriterion.getField())));
                }
            }
            if (!legalEntities.isEmpty()) result.add(IntFilter.create2("legal_entity", legalEntities));

            // A city matches on either the private or the corporate customer, joined with OR.
            if (!customerCities.isEmpty()) {
                IntFilter cityFilter = (IntFilter) IntFilter.create2("customer.city", customerCities).weak();
                IntFilter corpCityFilter = (IntFilter) IntFilter.create2("corporate_customer.city", customerCities)
                        .weak();
                result.add(OrFilter.create(cityFilter, corpCityFilter));
            }

            if (departureCity.isSelected() && !departureCities.isEmpty())
                result.add(IntFilter.create2("departure_city", departureCities));
        }
        // The counts are cleared so they cannot drop conditions from a later query made without
        // fresh hints.
        countHints = Collections.emptyList();
        return result;
    }

    /**
     * A condition is kept when it has no count, including when no counts were loaded at all, or
     * when its count is positive.
     */
    private void addCondition(String condition, int index, List<String> conditions) {
        if (index >= countHints.size() || countHints.get(index) > 0) {
            conditions.add(condition);
        }
    }

    /**
     * Returns 0 when no counts are known, so the 500-match limit does not trigger.
     */
    private int searchCount() {
        if (countHints.isEmpty()) return 0;
        return countHints.stream().reduce(0, Integer::sum);
    }

    /**
     * These getters drop the sentinel by identity, so an "all" selection gives an empty list and
     * no filter.
     */
    private List<Country> getSelectedCountries() {
        return StreamUtils.filter(countryList.getMultiSelected(), country -> country != ALL_COUNTRIES);
    }

    private List<IdName> getSelectedTouroperators() {
        return StreamUtils.filter(lanbevioList.getMultiSelected(), tourOp -> tourOp != ALL_TOUROPERATORS);
    }

    private List<LegalEntityBase> getSelectedLegalEntities() {
        return StreamUtils.filter(legalEntityList.getMultiSelected(),
                legalEntity -> legalEntity != ALL_LEGAL_ENTITIES);
    }

    private CustomerType getSelectedCustomerType() {
        return customerType.getSelected();
    }

    private List<Location> getSelectedCustomerCities() {
        return StreamUtils.filter(customerCity.getMultiSelected(), city -> city != ALL_CUSTOMER_CITIES);
    }

    /**
     * Empty while the departure city option is off, even if the box holds a selection.
     */
    private List<Location> getSelectedDepartureCities() {
        if (!isShowDepartureCity()) return Collections.emptyList();
        return StreamUtils.filter(departureCity.getMultiSelected(), city -> city != ALL_DEPARTURE_CITIES);
    }

    /**
     * Returns 0 for no selection or an id-0 user, which filters() reads as no manager filter.
     */
    private int getSelectedManagerId() {
        int id = 0;
        User manager = managerList.getSelected();
        if (manager != null && manager.getId() != 0) id = manager.getId();
        return id;
    }

    /**
     * The trees count as set only when something other than their ANY root is selected.
     */
    private boolean isAdvSelected() {
        return !advTree.selectedNodesExcluding(Adv.ANY).isEmpty();
    }

    private boolean isCustomerGroupSelected() {
        return !customerGroupTree.selectedNodesExcluding(CustomerGroup.ANY).isEmpty();
    }

    /**
     * Filters the loaded rows in memory after the database query. With advance bookings checked, a
     * row must be an advance booking and, if any types are chosen, contain one of them. For
     * example, with Visa chosen only advance bookings with a visa service remain.
     */
    @Override
    protected Optional<Function<List<BaseOrder>, List<BaseOrder>>> postLoadProcessor() {
        if (advanceBookings.isSelected())
            return Optional.of(input -> input.stream().filter(order ->
                    isAdvanceBooking(order) &&
                            (serviceTypeFilterValues.isEmpty() ||
                                    order.hasService(serviceTypeFilterValues)))
                    .collect(Collectors.toList()));
        if (serviceTypeFilterValues.isEmpty())
            return Optional.empty();
        else
            return Optional.of(input -> input.stream()
                    .filter(order -> order.hasService(serviceTypeFilterValues))
                    .collect(Collectors.toList()));
    }

    /**
     * The advance booking flag stored in the order values; it drives the postload filter, the
     * column text and the background.
     */
    private boolean isAdvanceBooking(BaseOrder order) {
        return order.values.getBoolean(OrderValues.Type.ADVANCE_BOOKING);
    }

    /**
     * Reloads and refreshes the filter icon after a popup filter changes.
     */
    private void filterChanged() {
        update();
        updateFilterButtonState();
    }

    /**
     * today and upcomingTours are refreshed only when updates are not locked, so they always match
     * the data the base class actually reloads.
     */
    @Override
    public void update() {
        if (!isUpdateLocked()) {
            today = DateUtils.today();
            upcomingTours = new UpcomingTours(getUpcomingToursSpan());
        }
        super.update();
    }

    /**
     * Licensed users on a Mac also need a Mac or pro trial license, while other platforms add
     * directly. Unlicensed users go through the trial check, which runs the add only if allowed.
     */
    @Override
    public void add() {
        if (AppCore.isLicensed()) {
            if (SystemUtils.isMac()) {
                if (AppCore.isMacOrProTrial()) {
                    addWithWaitCursor();
                } else {
                    Messenger.message(base.Dict.$("message.needMacLicense"), this);
                }
            } else {
                addWithWaitCursor();
            }
        } else {
            AgentOrderCatalogForm.checkTrialMode(() -> addWithWaitCursor(), conn(), this);
        }
    }

    @Override
    public void edit() {
        editWithWaitCursor();
    }

    /**
     * The finally block restores the cursor even when the base add throws; editWithWaitCursor does
     * the same for edit.
     */
    private void addWithWaitCursor() {
        showWaitCursor();
        try {
            super.add();
        } finally {
            showDefaultCursor();
        }
    }

    private void editWithWaitCursor() {
        showWaitCursor();
        try {
            super.edit();
        } finally {
            showDefaultCursor();
        }
    }

    /**
     * The handler stops its own timer and schedules a new one, because a Swing timer repeats by
     * default and each run needs a fresh delay to the next 1 AM.
     */
    private void scheduleUpdateAtNight() {
        midnightUpdateTimer = new javax.swing.Timer(timeToOneAM(), event -> {
            update();
            ((javax.swing.Timer) event.getSource()).stop();
            scheduleUpdateAtNight();
        });
        midnightUpdateTimer.start();
    }

    /**
     * Targets 01:00 tomorrow, but the seconds and milliseconds of now are kept. At 22:30:15 the
     * delay is 2 h 30 min, and at 00:30 it is 24 h 30 min. A delay of about 25 hours is 90 million
     * ms, which fits in an int.
     */
    private int timeToOneAM() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        return (int) (calendar.getTimeInMillis() - System.currentTimeMillis());
    }

    /**
     * Stops the nightly timer so it cannot fire update() on a closed form.
     */
    @Override
    protected void formClosed() {
        if (midnightUpdateTimer != null && midnightUpdateTimer.isRunning()) {
            midnightUpdateTimer.stop();
            midnightUpdateTimer = null;
        }
    }

    /**
     * Pairs a service type with its checkbox in the filter popup.
     */
    private static class ServiceTypeFilter {
        public final OrderServiceType type;
        public final MyCheckbox checkbox;

        public ServiceTypeFilter(OrderServiceType type, MyCheckbox checkbox) {
            this.type = type;
            this.checkbox = checkbox;
        }
    }

    /**
     * The popup is anchored to the filter button and can be resized but not moved.
     */
    private JidePopup createFilterPane() {
        JidePopup result = new JidePopup();
        result.DISTANCE_TO_SCREEN_BORDER = 24;
        result.setMovable(false);
        result.getContentPane().add(filterPanel());
        result.setOwner(filterButton);
        result.setResizable(true);
        result.setMovable(false);
        return result;
    }

    /**
     * Lays out, top to bottom: the advance booking and any-type boxes, the per-type boxes, then
     * the multi-select switch and the combobox filters. It is fixed at 220 pixels wide.
     */
    private Component filterPanel() {
        FormBuilder form = FormBuilder.oneColumn();
        form.field(advanceBookings);
        form.field(allServiceTypes);
        form.flatSeparator();
        serviceTypeFilters.forEach(filter -> form.field(filter.checkbox));
        form.flatSeparator();
        form.field(multiSelectSwitch);
        form.field(countryList);
        form.field(lanbevioList);
        form.field(customerGroupTree);
        form.field(advTree);
        form.field(legalEntityList);
        form.field(customerType);
        form.field(customerCity);
        if (isShowDepartureCity()) form.field(departureCity);
        return Swing.setWidth(form.getPanel(), 220);
    }

    /**
     * Each type checkbox reports itself to serviceTypeFilterChanged so the "any" box can be kept
     * in sync.
     */
    private MyCheckbox serviceTypeCheckbox(OrderServiceType type) {
        return MyCheckbox.create(type.label).onChange(this::serviceTypeFilterChanged);
    }

    /**
     * Checking "any" clears every type box. Unchecking it with no type box checked still leaves an
     * empty set, which means no service filtering.
     */
    private void allServiceTypesToggled() {
        if (allServiceTypes.isSelected()) {
            serviceTypeFilters.forEach(ftr -> ftr.checkbox.setSelected(false));
        }
        updateFilterButtonState();
        setServiceTypeFilter();
        updateNoFocusTransfer();
    }

    /**
     * Checking a type unchecks "any"; unchecking the last checked type checks "any" again, so one
     * of the two is always on.
     */
    private void serviceTypeFilterChanged(MyCheckbox checkbox) {
        if (checkbox.isSelected()) {
            allServiceTypes.setSelected(false);
        } else if (!isAnyServiceTypeFilterSelected()) {
            allServiceTypes.setSelected(true);
        }
        setServiceTypeFilter();
        updateNoFocusTransfer();
    }

    /**
     * Recomputes the set that postLoadProcessor filters by.
     */
    private void setServiceTypeFilter() {
        if (allServiceTypes.isSelected()) {
            serviceTypeFilterValues = Collections.emptySet();
        } else {
            serviceTypeFilterValues = serviceTypeFilters.stream()
                    .filter(filter -> filter.checkbox.isSelected())
                    .map(filter -> filter.type)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * The service part counts as active only when some type box is checked and either "any" is off
     * or advance bookings is on, so advance bookings alone with no types does not light the icon.
     * Each remaining popup filter is then tried in turn until one is set.
     */
    private void updateFilterButtonState() {
        boolean isActive = !allServiceTypes.isSelected() || advanceBookings.isSelected();
        if (isActive) isActive = isAnyServiceTypeFilterSelected();
        if (!isActive) isActive = !getSelectedCountries().isEmpty();
        if (!isActive) isActive = !getSelectedTouroperators().isEmpty();
        if (!isActive) isActive = isCustomerGroupSelected();
        if (!isActive) isActive = isAdvSelected();
        if (!isActive) isActive = !getSelectedLegalEntities().isEmpty();
        if (!isActive) isActive = getSelectedCustomerType() != CustomerType.All;
        if (!isActive) isActive = !getSelectedCustomerCities().isEmpty();
        if (!isActive) isActive = !getSelectedDepartureCities().isEmpty();
        filterButton.setIcon(isActive ? FILTER_ACTIVE_ICON : FILTER_ICON);
    }

    private boolean isAnyServiceTypeFilterSelected() {
        return serviceTypeFilters.stream().anyMatch(filter -> filter.checkbox.isSelected());
    }

    /**
     * Shows the popup above the button, and does nothing if it is already open.
     */
    private void filterButtonClicked() {
        if (!filterPane.isPopupVisible()) filterPane.showPopup(SwingConstants.TOP, filterButton);
    }

    /**
     * An empty result clears the invoice links. While not searching, the upcoming tours are loaded
     * two seconds later for the selected manager, with the span taken now, and the load is skipped
     * if there is no connection by then.
     */
    @Override
    protected void dataLoaded(List<BaseOrder> orders) {
        if (orders.isEmpty()) clearInvoiceBar();
        if (searchField.isEmpty()) {
            UpcomingTours upcomingTours = new UpcomingTours(getUpcomingToursSpan());
            Swing.runInSec(2, () -> {
                if (conn() != null) {
                    exec(() -> upcomingTours.load(getSelectedManagerId(), conn()))
                            .onSuccess(this::updateUpcomingTours);
                }
            });
        }
    }

    /**
     * A single entry with an empty number is treated as a refund-only list, and no invoice caption
     * is shown for it.
     */
    private boolean isRefund(Collection<InvoiceBrief> invoices) {
        return invoices.size() == 1 && invoices.iterator().next().number.isEmpty();
    }

    /**
     * Rebuilds the links when the selected order has any invoice, refund or supplier invoice, and
     * clears them otherwise, including when no row is selected.
     */
    private void updateInvoiceBar() {
        Match.match(table.selected())
                .some(order -> {
                    if (order.invoices.size() > 0 || order.refunds.size() > 0 || order.supplierInvoices.size() > 0) {
                        invoiceBar.clear();
                        outputCustomerInvoices(order);
                        outputSupplierInvoices(order);
                        invoiceBar.update();
                    } else {
                        clearInvoiceBar();
                    }
                })
                .none(this::clearInvoiceBar);
    }

    /**
     * Adds the singular or plural caption, then the invoices followed by the refunds, separated by
     * commas. Refunds appear only when the invoice list is not empty, because of the early return.
     */
    private void outputCustomerInvoices(BaseOrder order) {
        if (order.invoices.isEmpty()) return;
        if (!isRefund(order.invoices)) {
            invoiceBar.addFixed(label(order.invoices.size() == 1 ? "invoice" : "invoices").grayed());
            invoiceBar.addGap(1);
        }
        boolean first = true;
        for (InvoiceBrief invoice : Iterables.concat(order.invoices, order.refunds)) {
            if (first) {
                first = false;
            } else {
                invoiceBar.addFixed(MyLabel.create(","));
                invoiceBar.addGap(1);
            }
            invoiceBar.addFixed(invoiceButton(invoice, () -> showInvoiceOrRefund(invoice)));
        }
    }

    /**
     * An unrelated gap separates these links from the customer part; the caption is singular or
     * plural by count.
     */
    private void outputSupplierInvoices(BaseOrder order) {
        if (order.supplierInvoices.isEmpty()) return;
        if (order.invoices.size() > 0 || order.refunds.size() > 0) invoiceBar.addUnrelatedGap();
        String title = order.supplierInvoices.size() == 1 ? "supplierInvoice" : "supplierInvoices";
        invoiceBar.addFixed(label(title).grayed());
        invoiceBar.addGap(2);
        boolean first = true;
        for (InvoiceBrief invoice : order.supplierInvoices) {
            if (first) {
                first = false;
            } else {
                invoiceBar.addFixed(MyLabel.create(","));
                invoiceBar.addGap(1);
            }
            invoiceBar.addFixed(invoiceButton(invoice, () -> showSupplierInvoice(invoice)));
        }
    }

    /**
     * Clears and relays out only when there is something to remove.
     */
    private void clearInvoiceBar() {
        if (invoiceBar.getComponentCount() > 0) {
            invoiceBar.clear();
            invoiceBar.update();
        }
    }

    private JButton invoiceButton(InvoiceBrief invoice, Runnable action) {
        return MyFlatButton.flatButton(invoice.number(), action).foreground(invoiceForeground(invoice));
    }

    /**
     * Paid beats partially paid, which beats due: green, olive or red, and black otherwise.
     */
    private Color invoiceForeground(InvoiceBrief invoice) {
        Color foreground = Color.BLACK;
        if (invoice.paid) {
            foreground = Colors.DARK_GREEN;
        } else if (invoice.partiallyPaid) {
            foreground = Colors.OLIVE_DARKER;
        } else if (invoice.shouldPay()) {
            foreground = Colors.RED;
        }
        return foreground;
    }

    /**
     * Refund entries open the cashless refund form; all others open the invoice form.
     */
    private void showInvoiceOrRefund(InvoiceBrief invoice) {
        if (invoice.isRefund()) {
            CashlessRefundForm.open(invoice.id, this, conn());
        } else {
            InvoiceForm.open(invoice.id, this, conn());
        }
    }

    private void showSupplierInvoice(InvoiceBrief invoice) {
        SupplierInvoiceForm.open(invoice.id, this, conn());
    }

    /**
     * Replaces every comparator of the supplier-paid column. Rows with a next payment date sort
     * first, earliest date first. Among rows without one, those with no payment date come before
     * those with one. Remaining ties put rows with any payment before unpaid rows, ordered by
     * ascending paid percent. For example, a row due on the 5th sorts before a row with no next
     * date.
     */
    private void setSuppliersPaidComparator() {
        List comparators = table.getColumnComparators("paid_to_supplier");
        comparators.clear();
        comparators.add((Comparator<Object>) (first, second) -> {
            BaseOrder order1 = (BaseOrder) first;
            BaseOrder order2 = (BaseOrder) second;
            OrderValues values1 = order1.values;
            OrderValues values2 = order2.values;
            int paidPercent1 = order1.supplierPaidPercent;
            int paidPercent2 = order2.supplierPaidPercent;
            int prepaymentPercent1 = values1.getInt(OrderValues.Type.SUPPLIER_PREPAYMENT_PERCENT);
            int prepaymentPercent2 = values2.getInt(OrderValues.Type.SUPPLIER_PREPAYMENT_PERCENT);
            Optional<LocalDate> prepaymentDate1 = values1.getLocalDate(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE);
            Optional<LocalDate> prepaymentDate2 = values2.getLocalDate(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE);
            Optional<LocalDate> paymentDate1 = values1.getLocalDate(OrderValues.Type.SUPPLIER_PAYMENT_DATE);
            Optional<LocalDate> paymentDate2 = values2.getLocalDate(OrderValues.Type.SUPPLIER_PAYMENT_DATE);
            Optional<LocalDate> nextPaymentDate1 = getNextPaymentDate(prepaymentDate1, prepaymentPercent1,
                    paymentDate1, paidPercent1);
            Optional<LocalDate> nextPaymentDate2 = getNextPaymentDate(prepaymentDate2, prepaymentPercent2,
                    paymentDate2, paidPercent2);
            int value;
            if (nextPaymentDate1.isPresent()) {
                if (nextPaymentDate2.isPresent()) {
                    value = nextPaymentDate1.get().compareTo(nextPaymentDate2.get());
                } else {
                    value = -1;
                }
            } else if (nextPaymentDate2.isPresent()) {
                value = 1;
            } else if (paymentDate1.isPresent()) {
                value = paymentDate2.isPresent() ? 0 : 1;
            } else {
                value = paymentDate2.isPresent() ? -1 : 0;
            }
            if (value == 0) {
                if (paidPercent1 > 0) {
                    if (paidPercent2 > 0) {
                        value = paidPercent1 - paidPercent2;
                    } else {
                        value = -1;
                    }
                } else if (paidPercent2 > 0) {
                    value = 1;
                }
            }
            return value;
        });
    }

    /**
     * Fully paid orders have no next date. Without a prepayment date, or once the prepayment
     * percent has been reached, the payment date is next. A prepayment date already past yields to
     * an existing payment date. Otherwise the prepayment date is next: with a 30% prepayment due
     * in two days and 10% paid, that date is returned.
     */
    private Optional<LocalDate> getNextPaymentDate(Optional<LocalDate> prepaymentDate, int prepaymentPercent,
                                                   Optional<LocalDate> paymentDate, int paidPercent) {
        if (paidPercent >= 100) {
            return Optional.empty();
        }
        if (!prepaymentDate.isPresent()) {
            return paymentDate;
        }
        if (paidPercent >= prepaymentPercent) {
            return paymentDate;
        }
        if (prepaymentDate.get().compareTo(today) < 0 && paymentDate.isPresent()) {
            return paymentDate;
        }
        return prepaymentDate;
    }

    /**
     * Read from the configuration on each call; it decides the departure city filter, column and
     * sentinel.
     */
    private boolean isShowDepartureCity() {
        return Configuration.self().getBoolean("show_departure_city");
    }

    /**
     * Hides the order table and the invoice links while the upcoming tours are shown, and resets
     * the suitcase to its plain icon when the view opens.
     */
    private void upcomingToursClicked() {
        boolean selected = upcomingToursButton.isSelected();
        table.setVisible(!selected);
        invoiceBar.setVisible(!selected);
        upcomingTourTable.setVisible(selected);
        printButton.setVisible(selected);
        if (selected) upcomingToursButton.setIcon(SUITCASE_ICON);
    }

    /**
     * The suitcase turns blue when any upcoming tour was loaded.
     */
    private void updateUpcomingTours(List<UpcomingTour> tours) {
        upcomingToursButton.setIcon(tours.size() > 0 ? SUITCASE_ACTIVE_ICON : SUITCASE_ICON);
        upcomingTourTable.setRows(tours);
    }

    private void printUpcomingTours() {
        withWaitingCursor(printButton, () -> upcomingTourTable.exportToExcel());
    }

    /**
     * A horizontal slider (orientation 0) from 1 to 5, starting at the current span. The popup's
     * close callback passes the chosen value on.
     */
    private void showUpcomingTourDaysSettingPopup() {
        JSlider slider = new JSlider(0, 1, 5, getUpcomingToursSpan());
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
        slider.setMajorTickSpacing(1);
        FormBuilder form = FormBuilder.oneColumn();
        form.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        form.compositeField(label("numWorkingDays").grayed());
        form.field(slider);
        new PopupWindow(form.getPanel(), upcomingToursButton, 250, 80,
                () -> updateUpcomingToursSpan(slider.getValue())).showDownLeft();
    }

    /**
     * Saves the span only when it changed, then reloads so update() rebuilds UpcomingTours from
     * the stored value.
     */
    private void updateUpcomingToursSpan(int newValue) {
        if (newValue != upcomingTours.span()) {
            execute(() -> UserSettingsDao.setInt("upcoming_tours_span", newValue,
                    AppCore.userId(), conn())).onSuccess(v -> update());
        }
    }

    /**
     * A stored 0 means unset and falls back to UPCOMING_TOURS_SPAN.
     */
    private int getUpcomingToursSpan() {
        int value = UserSettings.self().getInt("upcoming_tours_span");
        if (value == 0) value = UPCOMING_TOURS_SPAN;
        return value;
    }

    /**
     * Only administrators may remove orders, and at least one row must be selected. OrderRemoving
     * asks for confirmation and reports the number removed to notifyRemovedOrders.
     */
    private void removeOrders() {
        if (!BL.isAdministrator()) {
            Messenger.message(Dict.$("msg.availableOnlyForAdministrator"), this);
        } else {
            Collection<Integer> ids = table.getSelectedIds();
            if (ids.isEmpty()) {
                showMessageText(Dict.$("msg.selectOrdersToRemove"));
            } else {
                OrderRemoving removing = new OrderRemoving(ids);
                removing.onSuccess(this::notifyRemovedOrders);
                removing.confirmAndRun(getComponent());
            }
        }
    }

    /**
     * Shows how many orders were removed, then reloads the list.
     */
    private void notifyRemovedOrders(int count) {
        showMessageText(Dict.$("msg.removedOrders", count));
        update();
    }

    /**
     * Supervisors get the extended export item at position 1 of the context menu.
     */
    @Override
    protected void applyAccessRules() {
        if (BL.isSupervisors()) {
            table.getContextMenu()
                    .insert(Swing.menuItem(Dict.$("exportExtendedColumnSet"), this::exportExtendedColumnSet),
                            1);
        }
    }

    /**
     * The export reuses filters(), so it covers the same orders the current filters select; that
     * call also clears countHints.
     */
    private void exportExtendedColumnSet() {
        showWaitCursor();
        try {
            new OrderExtendedExport(filters(), conn()).export();
        } catch (SQLException e) {
            Log.write(e);
            Messenger.error(e, this);
        } finally {
            showDefaultCursor();
        }
    }
}
