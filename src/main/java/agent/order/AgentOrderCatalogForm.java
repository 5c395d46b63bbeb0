/*
 * Shows a filterable, sortable list of traveler orders with colour cues for order state, past
 * departures and due client and supplier payments, and lets the user open, create or import
 * orders. The catalog framework calls build and init, then initTable, which defines the columns,
 * loads rows and starts a timer that reloads the list after one o'clock each night. Every reload
 * runs loadTable with either getFilters (date, state, manager) or getSearchFilters (free text).
 * Orders can be imported from dropped XML files or from clipboard text, and each import either
 * opens an order found already or opens a new order form filled from the imported data.
 */
package agent.order;

import agent.order.tourvisor.TourvisorImport;
import agent.order.tourvisor.TourvisorParser;

import base.Dict;

import beans.combobox.DBComboBox;

import bl.BL;
import bl.ConfigurationDao;

import catalog.CatalogForm;
import catalog.CatalogTable;
import catalog.SelectionMode;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.base.util.Locales;
import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.impl.ConditionFilter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.db.impl.NullValueFilter;
import common.db.impl.OrFilter;
import common.swing.Resources;
import common.swing.component.MyButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.FileDrop;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.AbstractForm;
import core.model.Role;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import order.TravelerOrderState;
import order.dao.OrderDao;
import order.pack.VisaService;
import order.pack.VisaState;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import tourism.conf.numerator.Numerator;
import tourism.dao.UserDao;
import tourism.reports.DateCriterion;
import tourism.reports.DateCriterionButton;
import tourism.tourml.TourmlParser;
import tourism.tourml.model.Order;

import util.Log;
import util.Messenger;
import util.datetime.DateUtil;
import util.datetime.DateValue;
import util.swing.IntervalPanel;

public class AgentOrderCatalogForm extends CatalogForm {
    /**
     * Text colour for a supplier payment cell whose due date is one day away or has passed.
     */
    private static final Color PAYMENT_ALERT_FOREGROUND = Colors.RED.darker();
    /**
     * Text colour for a supplier payment cell whose due date is still further off.
     */
    private static final Color PAYMENT_INFO_FOREGROUND = Colors.MILD_BLUE;
    /**
     * Reference day for all due-date checks; the nightly timer replaces it so colours stay right
     * when the form stays open past midnight.
     */
    private Date today = Date.today();
    DateCriterionButton dateCriterionButton = new DateCriterionButton();
    IntervalPanel dateInterval = new IntervalPanel();
    MyCombobox<TravelerOrderState> state = MyCombobox.of(TravelerOrderState.Undefined,
            TravelerOrderState.Active,
            TravelerOrderState.Booked,
            TravelerOrderState.Confirmed,
            TravelerOrderState.Cancelled,
            TravelerOrderState.Archived,
            TravelerOrderState.DocumentsReady,
            TravelerOrderState.DocumentsGiven
    );
    DBComboBox manager = new DBComboBox();
    /**
     * The order states that make up the "Active" choice in the state filter; getFilters uses the
     * whole list instead of the single Active id.
     */
    private final List<Integer> activeStates = ImmutableList.of(TravelerOrderState.Active.getId(),
            TravelerOrderState.Booked.getId(), TravelerOrderState.Confirmed.getId(),
            TravelerOrderState.DocumentsReady.getId(), TravelerOrderState.DocumentsGiven.getId());
    /**
     * Decides whether the number column shows the database id or a pattern-based number;
     * loadNumerator sets it, and it also sets the column width and whether search matches the
     * number.
     */
    private Numerator numerator;
    private Timer midnightUpdateTimer;
    /**
     * Hidden at first; checkCanImport shows it only for one configured installation.
     */
    private MyButton importButton = buttonDict("import", this::importTourvisorOrder).hidden();

    @Override
    protected JPanel build() {
        FormBuilder builder = new FormBuilder("fill:100dlu:grow");
        // The top bar and the search result bar share one slot and the top bar is shown first.
        builder.panel(FormBuilder.combineShowingFirst(
                topPanel = CatalogTable.fixEditButton(createTopPanel()),
                searchResultPanel = createSearchResultPanel()));
        builder.setRowGap("7px");
        builder.setRowSpec("fill:100dlu:grow");
        builder.panel(createTablePanel());
        builder.panel(createBottomPanel());
        return builder.getPanel();
    }

    @Override
    protected JPanel createTopPanel() {
        // The manager selector appears only on a non-local setup and only for users allowed to see
        // other managers' orders.
        return ComponentBar.of(
                createButton("add"),
                createButton("edit"),
                FormBuilder.GAP,
                dateCriterionButton,
                dateInterval.getFullPanel(),
                FormBuilder.UNRELATED_GAP,
                createLabel("label.state"),
                state,
                FormBuilder.UNRELATED_GAP,
                FormBuilder.conditional(!AppCore.local() && !ownOrdersOnly(), manager),
                FormBuilder.GLUE,
                FormBuilder.UNRELATED_GAP,
                createButton("update")
        );
    }

    protected boolean ownOrdersOnly() {
        // Reads the access setting from the database on each call, so the value follows changes
        // made while the form is open.
        return UserDao.getOrderAccess(conn()).ownOrders;
    }

    @Override
    protected ComponentBar createBottomPanel() {
        searchValue.setMyLocale(Locales.EN);
        return ComponentBar.of(
                Swing.setWidth(searchValue.setMyLocale(Locales.RU), 160),
                createButton("search"),
                FormBuilder.UNRELATED_GAP,
                messenger.getLabel("search"),
                FormBuilder.UNRELATED_GAP,
                importButton,
                FormBuilder.GLUE,
                messenger.getLabel(),
                progressManager.getProgressPanel(),
                FormBuilder.GLUE,
                FormBuilder.conditional(selectionMode != SelectionMode.None, messenger
                        .getLabel("select")),
                FormBuilder.conditional(selectionMode != SelectionMode.None, FormBuilder.UNRELATED_GAP),
                FormBuilder.conditional(selectionMode != SelectionMode.None, createButton(
                        "select")), createCloseButton()
        );
    }

    @Override
    protected void init() {
        loadNumerator();
        dateCriterionButton.setCriterion(DateCriterion.From);
        // Changing the criterion resets the interval to that criterion's default range before
        // reloading, so a range picked for one date field is not reused for another.
        dateCriterionButton.setListener(() -> {
            setDatesForCriterion(dateCriterionButton.getCurrentCriterion());
            update();
        });
        setDatesForCriterion(DateCriterion.From);
        state.setSelectedItem(TravelerOrderState.Active);
        // Only SELECTED events reload the list, because changing a Swing combo box selection also
        // sends a DESELECTED event for the old item, which would cause a second reload.
        state.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                update();
            }
        });
        if (!AppCore.local()) {
            Swing.setWidth(manager, 100);
            manager.load("users", conn());
            // A manager starts out filtered to their own orders; a director starts with the
            // order-date criterion and the range from today on.
            if (AppCore.userMainRole() == Role.Manager) {
                manager.setID(BL.self().getUser());
            } else if (AppCore.userMainRole() == Role.Director) {
                dateCriterionButton.setCriterion(DateCriterion.OrderDate);
                setDatesForCriterion(DateCriterion.OrderDate);
            }
        }
        checkCanImport();
    }

    private void checkCanImport() {
        // Reads the configuration on a background worker and shows the import button only when the
        // stored guid equals the fixed constant; on failure the button stays hidden.
        exec(() -> ConfigurationDao.getGuidAndLicenseCode(conn()))
                .onSuccess(code -> importButton.setVisible("ec30932d-1607-4c05-9335-e3a44ecc2769".equals(code.guid)));
    }

    @Override
    public void add() {
        // Without a license, adding goes through the trial-mode order count check first.
        if (AppCore.isLicensed()) {
            super.add();
        } else {
            checkTrialMode(super::add, conn(), this);
        }
    }

    /**
     * Counts orders on a background worker and then runs the action or refuses it. Traced counts:
     * 0 runs it at once; 1 shows the trial message and then runs it; 2 to 4 run it; 5 or more show
     * the license message instead. If the count fails, the error is logged and the license message
     * is shown, so adding is blocked.
     */
    public static void checkTrialMode(Runnable runnable, Conn conn, AbstractForm form) {
        MySwingWorker.exec(() -> OrderDao.getOrderCount(conn))
                .onSuccess(count -> {
                    if (count == 1) {
                        Messenger.message(Dict.$("message.trialModeOrder"), form);
                        runnable.run();
                    } else if (count < 5) {
                        runnable.run();
                    } else {
                        showNeedLicense(form);
                    }
                })
                .onFailure(e -> {
                    Log.write(e);
                    showNeedLicense(form);
                });
    }

    private static void showNeedLicense(AbstractForm form) {
        Messenger.message(Dict.$("message.needLicense"), form);
    }

    /**
     * The order-date criterion starts at today; every other criterion starts 15 days back, and
     * both have no upper bound.
     */
    private void setDatesForCriterion(DateCriterion criterion) {
        if (criterion == DateCriterion.OrderDate) {
            dateInterval.setDates(DateUtils.javaToday(), DateValue.INFINITY);
        } else {
            dateInterval.setDates(DateUtils.shift(DateUtils.javaToday(), -15), DateValue.INFINITY);
        }
    }

    private void loadNumerator() {
        // If the numbering setting cannot be read, the form falls back to plain ids so the list
        // can still load.
        try {
            numerator = AgentOrderForm.getNumerator(conn());
        } catch (SQLException e) {
            Log.write(e);
            numerator = Numerator.ID;
        }
    }

    @Override
    protected void openDocument(int id, FormContext context) {
        FormManager.self().openDocumentForm("traveler_order", id, this, conn());
    }

    @Override
    protected Collection<? extends Filter> getFilters() {
        List<Filter> filters = Lists.newArrayList();
        // With the order-date criterion only matching dates count; for other criteria, orders with
        // no value in the chosen date field are included too, through the OR with a null check.
        if (dateInterval.notClear()) {
            DateCriterion criterion = dateCriterionButton.getCurrentCriterion();
            DateFilter dateFilter = DateFilter.create(criterion.getField(), dateInterval.getFromDate(),
                    dateInterval.getUntilDate());
            if (criterion == DateCriterion.OrderDate) {
                filters.add(dateFilter);
            } else {
                filters.add(OrFilter.create(dateFilter, NullValueFilter.create(criterion.getField())));
            }
        }
        // Undefined or no selection adds no state filter, so orders in every state are listed.
        if (state.getSelected() != null && state.getSelected() != TravelerOrderState.Undefined) {
            TravelerOrderState orderState = state.getSelected();
            if (orderState == TravelerOrderState.Active) {
                filters.add(IntFilter.create("state", activeStates));
            } else {
                filters.add(IntFilter.create("state", orderState));
            }
        }
        // The manager filter applies only when the selector exists, that is, on a non-local setup.
        if (!AppCore.local() && manager.isSelected()) {
            filters.add(IntFilter.create("manager", manager.getID()));
        }
        return filters;
    }

    @Override
    protected void initTable() {
        MyTable table = getRowTable();
        table.setColumnLabelProvider(getClass());
        table.createColumn("number", String.class);
        table.createColumn("date", Date.class);
        table.createColumn("client", String.class);
        table.createColumn("countries", String.class);
        table.createColumn("from", java.util.Date.class);
        table.createColumn("nights", Integer.class);
        table.createColumn("first_tourist", String.class);
        table.createColumn("cost", String.class);
        table.createColumn("paid", String.class);
        table.createColumn("lanbevio", String.class);
        table.createColumn("paid_to_suppliers", String.class);
        table.createColumn("comment", String.class);
        table.setDefaultFixedColumnWidths();
        table.setCurrencyPrecision(0);
        // An id needs a narrower column than a pattern-based number, so the width follows the
        // numerator.
        table.setFixedWidth("number", numerator == Numerator.ID ? 50 : 120);
        table.setFixedWidth("nights", 45);
        table.setFixedWidth("countries", 90);
        table.setFixedWidth("paid", 50);
        table.setFixedWidth("paid_to_suppliers", 90);
        table.setHorizontalAlignment("number", HorizontalAlignment.Center);
        table.setHorizontalAlignment("nights", HorizontalAlignment.Center);
        table.setHorizontalAlignment("cost", HorizontalAlignment.Right);
        table.setHorizontalAlignment("paid", HorizontalAlignment.Right);
        table.setHorizontalAlignment("paid_to_suppliers", HorizontalAlignment.Right);
        table.updateStructure();
        table.setRowHeight(table.getRowHeight() + 2);
        // The context menu entry runs the same clipboard import as the bottom-bar button.
        table.getContextMenu().add(Swing.menuItem(order.Dict.$("importOrder"), this::importTourvisorOrder));
        installDropTourmlSupport();
        update();
        // The custom comparator is set after the first load; the nightly timer is started last.
        setSuppliersPaidComparator();
        scheduleUpdateInTheNight();
    }

    private void setSuppliersPaidComparator() {
        // Replaces every existing comparator of the supplier column, since its cells hold display
        // text such as "30% before ..." that would not sort by due date.
        List<Comparator<Object>> comparators = (List) getRowTable().getColumnComparators("paid_to_suppliers");
        comparators.clear();
        // Orders rows by next supplier payment date, earliest first, with rows that have such a
        // date ahead of rows without one. Among rows without one, a row with no payment date comes
        // before a row that has one. Remaining ties put rows with a paid percent above zero first,
        // lower percent first. For example, rows paid 20% and 50% with equal dates sort 20% then
        // 50%. Anything that is not a Row compares equal.
        comparators.add((o1, o2) -> {
            if (o1 instanceof Row && o2 instanceof Row) {
                Row row1 = (Row) o1;
                Row row2 = (Row) o2;
                OrderValues values1 = (OrderValues) row1.getInvisibleValue("order_values");
                OrderValues values2 = (OrderValues) row2.getInvisibleValue("order_values");
                int paidPercent1 = row1.getInvisibleInt("supplier_paid_percent");
                int paidPercent2 = row2.getInvisibleInt("supplier_paid_percent");
                int prepayPercent1 = values1.getInt(OrderValues.Type.SUPPLIER_PREPAYMENT_PERCENT);
                int prepayPercent2 = values2.getInt(OrderValues.Type.SUPPLIER_PREPAYMENT_PERCENT);
                Date prepayDate1 = values1.getDate(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE);
                Date prepayDate2 = values2.getDate(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE);
                Date payDate1 = values1.getDate(OrderValues.Type.SUPPLIER_PAYMENT_DATE);
                Date payDate2 = values2.getDate(OrderValues.Type.SUPPLIER_PAYMENT_DATE);

                Date nextPayDate1 = getNextPaymentDate(prepayDate1, prepayPercent1, payDate1, paidPercent1);
                Date nextPayDate2 = getNextPaymentDate(prepayDate2, prepayPercent2, payDate2, paidPercent2);
                int comparison;
                if (nextPayDate1 != null) {
                    if (nextPayDate2 != null) {
                        comparison = nextPayDate1.compareTo(nextPayDate2);
                    } else {
                        comparison = -1;
                    }
                } else if (nextPayDate2 != null) {
                    comparison = 1;
                } else if (payDate1 == null) {
                    comparison = payDate2 == null ? 0 : -1;
                } else {
                    comparison = payDate2 == null ? 1 : 0;
                }
                if (comparison == 0) {
                    if (paidPercent1 > 0) {
                        if (paidPercent2 > 0) {
                            comparison = paidPercent1 - paidPercent2;
                        } else {
                            comparison = -1;
                        }
                    } else if (paidPercent2 > 0) {
                        comparison = 1;
                    }
                }
                return comparison;
            }
            return 0;
        });
    }

    /**
     * Picks the date of the supplier payment still owed. Traced: paid 100% or more gives null; no
     * prepayment date gives the payment date; prepayment already covered (paid at least the prepay
     * percent) gives the payment date; a prepayment date before today gives the payment date when
     * one exists. Otherwise it is the prepayment date. Example: prepay 30%, paid 10%, prepayment
     * due tomorrow, so the prepayment date is returned.
     */
    private Date getNextPaymentDate(Date prepayDate, int prepayPercent, Date payDate, int paidPercent) {
        if (paidPercent >= 100) {
            // полностью оплачен
            return null;
        }
        if (prepayDate == null) {
            return payDate;
        } else if (paidPercent >= prepayPercent) {
            return payDate;
        } else if (prepayDate.compareTo(today) < 0 && payDate != null) {
            return payDate;
        }
        return prepayDate;
    }

    private void scheduleUpdateInTheNight() {
        // A Swing Timer repeats by default, so the handler stops this timer and schedules a new
        // one with a fresh delay to the next 01:00. The timer runs on the event thread, so today
        // and the table are changed there.
        midnightUpdateTimer = new Timer(timeToOneAM(), e -> {
            today = Date.today();
            update();
            ((Timer) e.getSource()).stop();
            scheduleUpdateInTheNight();
        });
        midnightUpdateTimer.start();
    }

    private int timeToOneAM() {
        // Sets the target to tomorrow at 01:00 and keeps the current seconds and milliseconds. At
        // 22:30:15 that is 01:00:15 the next day, 9,000,000 ms away. At 00:30 it is 01:00 of the
        // following day, about 24.5 hours away.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        return (int) (calendar.getTimeInMillis() - System.currentTimeMillis());
    }

    @Override
    protected void formClosed() {
        // Stops the pending nightly timer so it does not reload a closed form.
        if (midnightUpdateTimer != null && midnightUpdateTimer.isRunning()) {
            midnightUpdateTimer.stop();
            midnightUpdateTimer = null;
        }
    }

    private void installDropTourmlSupport() {
        ImmutableSet<String> supportedExtensions = ImmutableSet.of("tourml", "xml");
        // Each dropped file with a tourml or xml extension is imported one after another on the
        // calling thread.
        new FileDrop(mainPanel, supportedExtensions, true,
                files -> files.forEach(this::importTourml));
    }

    @Override
    protected void loadTable(Collection<Integer> ids) throws SQLException {
        MyTable table = getRowTable();
        SqlSelect select = new SqlSelect("traveler_order", conn());
        // DISTINCT keeps one row per order in case any selected field has several matches.
        select.distinct();
        select.select("id");
        select.select("number");
        select.select("date");
        select.select("customer.name");
        select.select("corporate_customer.name");
        select.select("countries").as("countries");
        select.select("from_date").as("from");
        select.select("until_date").as("until");
        select.select("first_traveler.tourist.name").as("first_tourist");
        select.select("comment");
        select.select("costs");
        select.select("suppliers");
        select.select("client_paid_percent");
        select.select("supplier_paid_percent");
        select.select("values");
        select.select("state");
        // The same query serves both modes: the searching flag chooses text search filters or the
        // filter bar's filters.
        select.filters(searching ? getSearchFilters() : getFilters());
        select.orderBy("from_date");
        select.orderBy("until_date");
        java.util.Date todayDate = today.getDate();
        // Orders whose start date is before today get a slightly brighter shade of the form
        // background as row colour.
        Color pastDateColor = Colors.brighter(getComponent().getBackground(), 0.96);
        while (select.next()) {
            Row row = getTable().addRow();
            int id = select.getInt("id");
            TravelerOrderState state = TravelerOrderState.getById(select.getInt("state"));
            Color fgNumberColor = Color.BLACK;
            // Number colour by state: olive for booked, dark green for confirmed and documents
            // given, black otherwise. Documents given also turns the client cell green.
            if (state == TravelerOrderState.Booked) {
                fgNumberColor = Colors.OLIVE.darker();
            } else if (state == TravelerOrderState.Confirmed || state == TravelerOrderState.DocumentsGiven) {
                fgNumberColor = Colors.DARK_GREEN;
                if (state == TravelerOrderState.DocumentsGiven) {
                    table.setCellForeground("client", Colors.DARK_GREEN);
                }
            }
            String orderNumber;
            if (numerator == Numerator.ID) {
                orderNumber = String.valueOf(id);
            } else {
                orderNumber = select.getString("number");
                // If a pattern-based number is empty, the id is shown in a brighter colour to mark
                // that it is not a real number.
                if (orderNumber.isEmpty()) {
                    orderNumber = String.valueOf(id);
                    if (numerator != Numerator.ID) {
                        fgNumberColor = fgNumberColor.brighter();
                    }
                }
            }
            table.setCellForeground("number", fgNumberColor);
            String clientName = select.getString("customer.name");
            // A private customer name comes first; the corporate customer name is used when it is
            // empty.
            if (clientName.isEmpty()) {
                clientName = select.getString("corporate_customer.name");
            }
            row.setId(id);
            row.setValue("number", orderNumber);
            row.setValue("date", select.getDate("date"));
            row.setValue("client", clientName);
            row.setValue("countries", select.getString("countries"));
            row.setValue("first_tourist", select.getString("first_tourist"));
            row.setValue("comment", select.getString("comment"));
            row.setValue("lanbevio", select.getString("suppliers"));
            row.setValue("cost", select.getString("costs"));
            int paidPercent = select.getInt("client_paid_percent");
            // The paid columns stay blank at zero. The supplier percent is also stored unseen for
            // the comparator.
            if (paidPercent > 0) {
                row.setValue("paid", String.valueOf(paidPercent) + '%');
            }
            int supplierPaidPercent = select.getInt("supplier_paid_percent");
            if (supplierPaidPercent > 0) {
                row.setValue("paid_to_suppliers", String.valueOf(supplierPaidPercent) + '%');
                row.setInvisibleValue("supplier_paid_percent", supplierPaidPercent);
            }
            java.util.Date dateFrom = select.getJavaDate("from");
            java.util.Date dateUntil = select.getJavaDate("until");
            // Nights are left at 0 when either date is missing.
            int nights = dateFrom == null || dateUntil == null ? 0 : DateUtil.delta(dateUntil, dateFrom);
            row.setValue("from", dateFrom);
            row.setValue("nights", nights);
            Color background = Color.WHITE;
            if (dateFrom != null && dateFrom.compareTo(todayDate) < 0) {
                background = pastDateColor;
            }
            table.setRowBackground(background);
            String valuesString = select.getString("values");
            // Parsed values are stored even when the string is empty, because the supplier column
            // comparator reads them from every row.
            OrderValues orderValues = OrderValues.of(valuesString);
            row.setInvisibleValue("order_values", orderValues);
            if (!valuesString.isEmpty()) {
                // визы просрочены
                if (orderValues.contains(OrderValues.Type.DELIVERY_DATE)) {
                    if (VisaService.isDeliveryDateOverdue(orderValues.getDate(OrderValues.Type.DELIVERY_DATE),
                            VisaState.of(orderValues.getValue(OrderValues.Type.VISA_STATE)))) {
                        table.setCellBackground("first_tourist", Colors.PALE_RED);
                    }
                }
                // пора вносить предоплату
                if (orderValues.contains(OrderValues.Type.CLIENT_PREPAYMENT_DATE)) {
                    // The paid cell turns yellow when the day count from minusExcludingWeekends is
                    // exactly 2, and red at 1 or less, including overdue. This applies only while
                    // nothing has been paid.
                    int days = orderValues.getDate(OrderValues.Type.CLIENT_PREPAYMENT_DATE).minusExcludingWeekends(today);
                    if (paidPercent == 0) {
                        if (days == 2) {
                            table.setCellBackground("paid", Colors.PALE_YELLOW);
                        } else if (days <= 1) {
                            table.setCellBackground("paid", Colors.PALE_RED);
                        }
                    }
                }
                // пора вносить полную оплату
                if (orderValues.contains(OrderValues.Type.CLIENT_PAYMENT_DATE)) {
                    // Runs after the prepayment check, so when both apply this colour is the one
                    // that stays. It applies until the client has paid 100%.
                    int days = orderValues.getDate(OrderValues.Type.CLIENT_PAYMENT_DATE).minusExcludingWeekends(today);
                    if (paidPercent < 100) {
                        if (days == 2) {
                            table.setCellBackground("paid", Colors.PALE_YELLOW);
                        } else if (days <= 1) {
                            table.setCellBackground("paid", Colors.PALE_RED);
                        }
                    }
                }
                // Set only for a prepayment still owed and not yet overdue; then the full payment
                // hint below is skipped. An overdue prepayment lets the full payment text replace
                // it.
                boolean prepaymentShown = false;
                // пора оплатить поставщику предоплату
                if (orderValues.contains(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE)) {
                    int prepaymentPercent = orderValues.getInt(OrderValues.Type.SUPPLIER_PREPAYMENT_PERCENT);
                    if (supplierPaidPercent < prepaymentPercent) {
                        Date date = orderValues.getDate(OrderValues.Type.SUPPLIER_PREPAYMENT_DATE);
                        int days = date.minusExcludingWeekends(today);
                        // One day or less left, or overdue, gives the red alert look; otherwise
                        // only the text is blue. The cell text becomes the percent owed and its
                        // due date, replacing the plain paid percent.
                        if (days <= 1) {
                            table.setCellBackground("paid_to_suppliers", Colors.PALE_RED);
                            table.setCellForeground("paid_to_suppliers", PAYMENT_ALERT_FOREGROUND);
                        } else {
                            table.setCellForeground("paid_to_suppliers", PAYMENT_INFO_FOREGROUND);
                        }
                        row.setValue("paid_to_suppliers", getPaymentInfoString(date, prepaymentPercent));
                        if (days >= 0) {
                            prepaymentShown = true;
                        }
                    }
                }
                // пора оплатить поставщику полную стоимость
                if (!prepaymentShown) {
                    if (orderValues.contains(OrderValues.Type.SUPPLIER_PAYMENT_DATE)) {
                        Date date = orderValues.getDate(OrderValues.Type.SUPPLIER_PAYMENT_DATE);
                        int days = date.minusExcludingWeekends(today);
                        // The full payment hint appears only until the supplier is paid 100%, and
                        // always shows 100% as the amount.
                        if (supplierPaidPercent < 100) {
                            if (days <= 1) {
                                table.setCellBackground("paid_to_suppliers", Colors.PALE_RED);
                                table.setCellForeground("paid_to_suppliers", PAYMENT_ALERT_FOREGROUND);
                            } else {
                                table.setCellForeground("paid_to_suppliers", PAYMENT_INFO_FOREGROUND);
                            }
                            row.setValue("paid_to_suppliers", getPaymentInfoString(date, 100));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds text such as "30% " followed by the "before" label and the date. Example: percent 30
     * and a date one day after today give the "tomorrow" label instead of the date, which is
     * otherwise shown without the year.
     */
    private String getPaymentInfoString(Date date, int percent) {
        StringBuilder sb = new StringBuilder();
        String stringDate;
        if (date.subtract(today) == 1) {
            stringDate = getText("label.tomorrow");
        } else {
            stringDate = date.formatNoYear();
        }
        sb.append(percent).append("% ");
        sb.append(getText("label.before")).append(" ").append(stringDate);
        return sb.toString();
    }

    @Override
    protected Collection<? extends Filter> getSearchFilters() {
        List<Filter> filters = Lists.newArrayList();
        // quotes are doubled so the value stays inside the SQL literals
        String value = searchValue.getText().trim().replace("'", "''");
        // Matches the text anywhere in private and corporate customer names and in tourist short
        // and full names. The filter is marked weak.
        String condition = "[customer.name] like '%" + value + "%' or "
                + "[corporate_customer.name] like '%" + value + "%' or "
                + "[traveler_order_tourists.tourist.name] like '%" + value + "%' or "
                + "[traveler_order_tourists.tourist.full_name] like '%" + value + "%'";
        // The order number is searched only when numbers follow a pattern; plain ids are handled
        // by the digit lookup in search.
        if (numerator.isPatternBased()) {
            condition += " or [number] like '%" + value + "%'";
        }
        filters.add(ConditionFilter.create(condition).weak());
        // Users limited to their own orders are limited here too, since the search filters replace
        // the filter bar's manager filter.
        if (ownOrdersOnly()) {
            filters.add(IntFilter.create("manager", AppCore.currentUserId()));
        }
        return filters;
    }

    @Override
    public void search() {
        String criterion = searchValue.getText().trim();
        if ("".equals(criterion)) {
            showMessage("message.inputSearchValue", "search");
            return;
        }
        // Text made only of digits is first tried as an order id: if such an order exists its form
        // opens directly, otherwise a text search runs. Digits that overflow int, such as
        // "99999999999", throw NumberFormatException and also fall back to text search. A database
        // error is only logged.
        if (CharMatcher.DIGIT.matchesAllOf(criterion)) {
            try {
                Integer number = Integer.valueOf(criterion);
                SqlSelect select = new SqlSelect("traveler_order", conn());
                select.select("id");
                select.condition("id", number);
                if (select.notEmpty()) {
                    FormContext context = new FormContext(this, conn());
                    FormManager.self().openForm("traveler_order", FormMode.FORM, number, context);
                } else {
                    super.search();
                }
            } catch (NumberFormatException e) {
                super.search();
            } catch (SQLException e) {
                Log.write(e);
            }
        } else {
            super.search();
        }
    }

    private void importTourml(File file) {
        // Without a paid license the dropped file is ignored silently.
        if (hasPaidLicense()) {
            showWaitCursor();
            SAXBuilder builder = new SAXBuilder();
            try {
                Document document = builder.build(file);
                Order tourmlData = new TourmlParser(document).parse();
                TourmlImport orderImport = new TourmlImport(conn());
                // An order already imported from the same data is reopened rather than created
                // again, after a message.
                Option<Integer> alreadyImported = orderImport.findAlreadyImported(tourmlData);
                if (alreadyImported.defined()) {
                    Messenger.message(Resources.getText("message.alreadyImportedTourml", getClass()), this);
                    FormManager.open("traveler_order", alreadyImported.value(),
                            new FormContext(this, conn()));
                } else {
                    // A new order is not saved here; the transformed document is handed to a new
                    // order form.
                    document.model.Document orderDocument = orderImport.transform(tourmlData);
                    FormContext context = new FormContext(this, conn(), orderDocument);
                    FormManager.open("traveler_order", context);
                }

            } catch (JDOMException | IOException | SQLException | TourmlParser.Ex e) {
                Log.write(e);
                Messenger.error(order.Dict.$("error.tourmlImport"), this);

            } finally {
                // The wait cursor is restored on success and on every caught failure.
                showDefaultCursor();
            }
        }
    }

    /**
     * Result of the clipboard import worker: orderId 0 means a new document to open, any other id
     * is an existing order.
     */
    private static class NewOrExistingOrder {
        public final int orderId;
        public final Optional<document.model.Document> orderDocument;

        public NewOrExistingOrder(int orderId) {
            this.orderId = orderId;
            orderDocument = Optional.empty();
        }

        public NewOrExistingOrder(document.model.Document orderDocument) {
            this.orderId = 0;
            this.orderDocument = Optional.of(orderDocument);
        }
    }

    private void importTourvisorOrder() {
        // The clipboard must hold the copied order text; empty text gives a hint message instead.
        String orderText = Swing.getClipboardContentAsString().trim();
        if (orderText.isEmpty()) {
            Messenger.message(order.Dict.$("msg.copyImportedOrderToClipboard"), this);
        } else {
            Optional<agent.order.tourvisor.model.Order> optionalOrder = TourvisorParser.parse(orderText);
            if (optionalOrder.isPresent()) {
                // The button stays disabled while the worker runs and is re-enabled in both
                // success and failure handlers.
                importButton.setEnabled(false);
                MySwingWorker.exec(() -> {
                    // The worker opens its own connection instead of using the form's and closes
                    // it in finally.
                    Conn conn = Conn.create();
                    try {
                        int id = OrderDao.findByNumber(optionalOrder.get().number, conn);
                        // Id 0 from the number lookup means no order has that number yet, so a new
                        // document is built inside a transaction.
                        if (id == 0) {
                            conn.begin();
                            document.model.Document document = new TourvisorImport(conn).transform(optionalOrder.get());
                            conn.commit();
                            // The raw clipboard text is attached to the new document under
                            // "imported-data".
                            document.setParam("imported-data", orderText);
                            return new NewOrExistingOrder(document);
                        }
                        return new NewOrExistingOrder(id);
                    } catch (SQLException e) {
                        Log.write(e);
                        // On a database error the open transaction is rolled back and the error is
                        // rethrown, so the failure handler shows the import error.
                        if (conn.insideTransaction()) {
                            conn.rollback();
                        }
                        throw e;
                    } finally {
                        Conn.close(conn);
                    }
                })
                        .onSuccess(importedOrder -> {
                            // Back on the event thread: a new document opens in a new order form,
                            // an existing id opens the saved order.
                            if (importedOrder.orderId == 0) {
                                document.model.Document orderDocument = importedOrder.orderDocument.get();
                                FormContext formContext = new FormContext(this, conn(), orderDocument);
                                FormManager.open("traveler_order", formContext);
                            } else {
                                FormManager.open("traveler_order", importedOrder.orderId, this);
                            }
                            importButton.setEnabled(true);
                        })
                        .onFailure(e -> {
                            Messenger.error(order.Dict.$("error.tourvisorImport"), this);
                            importButton.setEnabled(true);
                        });
            } else {
                Messenger.error(order.Dict.$("error.tourvisorFormatWasNotParsed"), this);
            }
        }
    }

    @Override
    public void openedFormClosed(FormClosedEvent event) {
        super.openedFormClosed(event);
        // When a traveler order form opened from here closes, the traveler order catalog is opened
        // again on a later event-queue turn, after the close handling has finished.
        if ("traveler_order".equals(event.getObjectName())) {
            SwingUtilities.invokeLater(() ->
                    FormManager.openCatalog("traveler_order", new FormContext()));
        }
    }
}
