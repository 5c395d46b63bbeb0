/*
 * Catalog form for camp bookings built from three linked views: a list of camp programs, a table
 * of the selected program's date periods with quota, booked and available counts, and the bookings
 * table. Programs load on a background worker. The first load fills the list and selects its first
 * item; later loads merge new and changed programs into the list and keep the selection. Selecting
 * a program refills the dates table and picks a period, which reloads bookings through filters().
 * The form also copies and pastes bookings into the selected period, exports to Excel, opens a
 * report form and sends mass SMS to booking contacts.
 */
package zendatro;

import catalog.FastCatalogForm;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import common.base.Money;
import common.base.util.Match;
import common.base.util.StringUtils;
import common.date.Date;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.impl.BooleanFilter;
import common.db.impl.ConditionFilter;
import common.db.impl.IntFilter;
import common.swing.component.MyCheckbox;
import common.swing.component.list.MyList;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.utils.SystemEventListener;

import customer.corporate.model.BaseCorporateCustomer;

import dao.Dao;

import zendatro.dao.CampBookingDao;
import zendatro.dao.CampProgramDao;
import zendatro.model.BaseBooking;
import zendatro.model.Booking;
import zendatro.model.CampProgram;
import zendatro.model.CampProgram.Dates;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.Color;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import mailing.model.IntrinsicMessage;
import mailing.model.MessageTemplate;
import mailing.model.MessageType;
import mailing.model.SmsRecipient;

import org.jdesktop.application.Action;

import report.output.ExcelTable;
import report.output.ExcelTableExporter;
import report.output.SqlRow;

import util.Log;
import util.Messenger;
import util.Util;
import util.excel.style.Align;

/**
 * Also a FormListener, so the closing of program-editing forms can trigger a program reload.
 */
public class CampBookingCatalogForm extends FastCatalogForm<BaseBooking> implements FormListener {
    MyList<CampProgram> programList = MyList.create();
    MyTable<Dates> datesTable = MyTable.create();
    MyCheckbox cancelled = MyCheckbox.create(Dict.$("cancelledBookings"));
    MyCheckbox cashless = MyCheckbox.create(Dict.$("cashlessAbbr"));
    JButton addButton, editButton;
    JButton reportButton = buttonDict("report", this::showReport);
    JButton smsButton = Swing.button("SMS", this::sendSms);
    /**
     * Kept in a field so formClosed can remove the same listener instance that init registered.
     */
    private final SystemEventListener programUpdateListener = s -> updatePrograms();
    /**
     * Holds the id of the copied booking and is emptied after a paste opens. It stays null until
     * copyBooking runs, and pasteBooking is disabled until then.
     */
    private Optional<Integer> clipboard;
    /**
     * Set only from the context menu and never cleared here, so every later reload includes
     * archived programs.
     */
    private boolean showArchived;

    @Override
    protected JComponent build() {
        // The program column takes 0.3 of the extra width and the dates and bookings column takes
        // 0.7.
        FormBuilder paf = new FormBuilder("fill:50dlu:grow(0.3), $lcgap, fill:150dlu:grow(0.7)");
        paf.setRowSpec("fill:100dlu");
        paf.panel(programList, 1);
        paf.nextColumn();
        paf.panel(datesTable, 1);
        paf.panel(addButton = addButton(),
                editButton = editButton(),
                FormBuilder.UNRELATED_GAP, cancelled, cashless,
                messenger.getLabel(), FormBuilder.GLUE, updateButton());
        paf.panel(table);
        paf.compositePanel(
                FormBuilder.conditional(canShowReport(), reportButton), FormBuilder.GLUE, smsButton, FormBuilder.UNRELATED_GAP, createCloseButton());
        return paf.getPanel();
    }

    @Override
    protected void initTable() {
        datesTable.setColumnLabelProvider(getClass());
        datesTable.createColumn("name", String.class, Dict.$("programDatesNumber"));
        datesTable.createColumn("from", Date.class, Dict.$("From"));
        datesTable.createColumn("until", Date.class, Dict.$("Until"));
        datesTable.createColumn("available", Integer.class);
        datesTable.createColumn("booked", Integer.class);
        datesTable.createColumn("quota", Integer.class);
        datesTable.setColumnValueAdapter((date, columnName) -> {
            switch (columnName) {
                case "name": return date.name;
                case "from": return date.from;
                case "until": return date.until;
                case "quota": return date.quota;
                case "booked": return date.booked;
                // Computed rather than stored, for example quota 20 with 17 booked shows 3.
                case "available": return date.quota - date.booked;
            }
            return null;
        });
        datesTable.setHorizontalAlignment("name", HorizontalAlignment.Center);
        datesTable.setHorizontalAlignment("quota", HorizontalAlignment.Center);
        datesTable.setHorizontalAlignment("booked", HorizontalAlignment.Center);
        datesTable.setHorizontalAlignment("available", HorizontalAlignment.Center);
        datesTable.updateStructure();

        table.setColumnLabelProvider(getClass());
        table.createColumn("number", Integer.class, Dict.$("num"));
        table.createColumn("name", String.class, Dict.$("nameOfChild"));
        table.createColumn("dob", common.date.Date.class);
        table.createColumn("parent_or_agent", String.class, Dict.$("parentOrAgent"));
        table.createColumn("phone", String.class, Dict.$("phone"));
        table.createColumn("prepayment_due_date", common.date.Date.class, Dict.$("prepaymentDue"));
        table.createColumn("payment_due_date", common.date.Date.class, Dict.$("paymentDue"));
        table.createColumn("total", Money.class, Dict.$("cost"));
        table.createColumn("cashless", Boolean.class, Dict.$("cashlessAbbr"));
        table.createColumn("manager", String.class, Dict.$("manager"));
        table.createColumn("comment", String.class, Dict.$("comment"));
        table.setHorizontalAlignment("number", HorizontalAlignment.Center);
        table.setHorizontalAlignment("phone", HorizontalAlignment.Center);
        table.setMoneyPrecision("total", 0);
        table.setFourDigitYear("dob");
        table.setFixedWidth("number", 30);
        table.setFixedWidth("dob", 85);
        table.setFixedWidth("phone", 110);
        table.setFixedWidth("prepayment_due_date", 85);
        table.setFixedWidth("payment_due_date", 80);
        table.setFixedWidth("total", 80);
        table.setFixedWidth("manager", 80);
        table.setFixedWidth("cashless", 30);

        // Selected rows keep the selection colour, and rows without a state colour are painted
        // white.
        table.setCellRendererHandler((c, value, row, column, isSelected) -> {
            if (!isSelected)
                c.setBackground(calcBackground(value).orElse(Color.WHITE));
        });

        // The table's Excel export follows the current filters, while the menu action below
        // exports the whole program.
        table.setExcelExporter(() -> exportBookings(false));

        // Each insert goes to index 0, so the finished menu reads copy, paste, separator, then the
        // existing items. The program export is appended at the end.
        table.getContextMenu().insert(new JPopupMenu.Separator(), 0);
        table.getContextMenu().insert(action("pasteBooking"), 0);
        table.getContextMenu().insert(action("copyBooking"), 0);
        table.getContextMenu().add(action("exportProgramBookings"));

        // Stays disabled until copyBooking stores an id.
        action("pasteBooking").setEnabled(false);
    }

    @Action
    public void exportProgramBookings() {
        exportBookings(true);
    }

    /**
     * Paid rows are green and Cancelled rows are grey. Prepaid rows are olive until
     * paymentDue.subtract(2) is on or before today, then pale red. Active rows turn darker red
     * under the same test on prepaymentDue and otherwise have no colour. For example, a Prepaid
     * booking with no paymentDue stays olive.
     */
    private Optional<Color> calcBackground(BaseBooking booking) {
        Color color = null;
        if (booking.state == Booking.State.Paid) {
            color = Colors.PALE_GREEN_DARKER;
        } else if (booking.state == Booking.State.Prepaid) {
            if (booking.paymentDue != null && booking.paymentDue.subtract(2).compareTo(Date.today()) <= 0) {
                color = Colors.PALE_RED;
            } else {
                color = Colors.PALE_OLIVE;
            }
        } else if (booking.state == Booking.State.Active) {
            if (booking.prepaymentDue != null && booking.prepaymentDue.subtract(2).compareTo(Date.today()) <= 0)
                color = Colors.PALE_RED_DARKER;
        } else if (booking.state == Booking.State.Cancelled) {
            color = Colors.PALE_GRAY_DARKER;
        }
        return Optional.ofNullable(color);
    }

    @Override
    protected ColumnValueAdapter<BaseBooking> getColumnValueAdapter() {
        return (booking, columnName) -> {
            switch (columnName) {
                case "number": return booking.ordinalNumber;
                case "name": return booking.name;
                case "dob": return booking.dob;
                // When an agent is present, its corporate name and phone replace the parent's name
                // and phone.
                case "parent_or_agent": return booking.agent.map(a -> ((BaseCorporateCustomer) a).name).orElse(booking.parentName);
                case "phone": return booking.agent.map(a -> a.phone).orElse(booking.phone);
                case "prepayment_due_date": return booking.prepaymentDue;
                case "payment_due_date": return booking.paymentDue;
                case "total": return booking.totalCost;
                case "cashless": return booking.cashless;
                case "manager": return StringUtils.abbreviateInitials(booking.manager.name);
                // Newlines are flattened so a multi-line comment stays on one table row.
                case "comment": return booking.comment.replace("\n", "  ");
            }
            return null;
        };
    }

    @Override
    protected void init() {
        super.init();
        // Selecting a program runs programChanged, which selects a period, which runs datesChanged
        // and reloads bookings.
        programList.setSelectionChangeAction(action("programChanged"));
        Swing.attachMenuToRightButton(
                Swing.popupMenu(Swing.menuItem(Dict.$("showArchived"), this::showArchived)), programList);
        datesTable.setRowSelectAction(action("datesChanged"));
        // super.update is used because this class's update reloads programs, while the checkboxes
        // only need the bookings reloaded with new filters.
        cancelled.onChange(() -> super.update(true));
        cashless.onChange(() -> super.update(true));
        // Registered under event code 7 and removed in formClosed.
        AppCore.systemEvents().addListener(7, programUpdateListener);
    }

    private void showArchived() {
        showArchived = true;
        updatePrograms();
    }

    @Override
    protected void formClosed() {
        AppCore.systemEvents().removeListener(programUpdateListener);
    }

    /**
     * Reloads programs rather than bookings. Bookings follow, either through the selection chain
     * on first load or through syncPrograms later.
     */
    @Override
    public void update(boolean resetFirst) {
        updatePrograms();
    }

    private void updatePrograms() {
        Conn conn = conn();
        // With no connection nothing is loaded and the current contents stay.
        if (conn == null) {
            System.out.println("Null conn!");
            return;
        }
        new MySwingWorker<List<CampProgram>>() {
            @Override
            protected List<CampProgram> doInBackground() throws Exception {
                return new CampProgramDao().loadAll(conn, showArchived);
            }
            @Override
            protected void successfully(List<CampProgram> programs) {
                // An empty list means first load: fill the list and select its first item.
                // Otherwise merge in place so the user's selection survives.
                if (programList.getItemCount() == 0) {
                    programList.addAll(programs);
                    programList.selectFirstItem();
                    programList.requestFocusInWindow();
                } else {
                    syncPrograms(programs);
                }
            }
            @Override
            protected void failed(Exception e) {
                Log.write(e);
                Messenger.error(e.getMessage(), CampBookingCatalogForm.this);
                // On failure the title and the default cursor are restored.
                setTitle(getFormTitle());
                showDefaultCursor();
            }
        }.execute();
    }

    /**
     * Pairs a reloaded program with the list index of the entry it replaces.
     */
    private static class ChangedProgram {
        public final CampProgram program;
        public final int index;

        public ChangedProgram(CampProgram program, int index) {
            this.program = program;
            this.index = index;
        }
    }

    /**
     * Captures the selection before any replacement. Programs already listed and unchanged are
     * left alone, changed ones are replaced at the same index, and new ones are appended. Programs
     * missing from the reload stay in the list. If the selected program changed it is reselected
     * at its index; otherwise bookings are reloaded directly.
     */
    private void syncPrograms(List<CampProgram> programs) {
        Optional<CampProgram> selected = programList.selected();
        List<CampProgram> added = programs.stream()
                .filter(p -> !programIndex(p).isPresent())
                .collect(Collectors.toList());
        List<ChangedProgram> changed = programs.stream()
                .flatMap(p -> changedProgramIndex(p).map(i -> new ChangedProgram(p, i)))
                .collect(Collectors.toList());
        changed.stream().forEach(p -> programList.replace(p.index, p.program));

        selected.ifPresent(sp -> {
            Optional<ChangedProgram> cp = changed.stream().filter(item -> sp.id == item.program.id).findFirst();
            cp.ifPresent(p -> programList.setSelectedIndex(p.index));
            if (!cp.isPresent()) {
                super.update(false);
            }
        });

        // Appended last, so the indices used for replacement and reselection above are not
        // shifted.
        programList.addAll(added);
    }

    /**
     * Linear search by id; empty when the program is not in the list.
     */
    private Optional<Integer> programIndex(CampProgram p) {
        return IntStream.range(0, programList.getItemCount()).boxed()
                .filter(i -> programList.getItemAt(i).id == p.id)
                .findFirst();
    }

    /**
     * Yields an index only when the program is listed and equalsTo reports a difference. The
     * Stream form lets flatMap in syncPrograms drop new and unchanged programs.
     */
    private Stream<Integer> changedProgramIndex(CampProgram program) {
        Optional<Integer> i = programIndex(program).filter(index -> !programList.getItemAt(index).equalsTo(program));
        return i.isPresent() ? Stream.of(i.get()) : Stream.empty();
    }

    @Action
    public void programChanged() {
        // The period selected before the refill is remembered, so the same period can be
        // reselected by id afterwards.
        Optional<Dates> selected = datesTable.selected();
        programList.selected().ifPresent(program -> {
            datesTable.clear();
            datesTable.addRows(program.dates);
            Optional<Dates> dates = Optional.empty();
            if (selected.isPresent())
                dates = program.dates.stream().filter(d -> d.id == selected.get().id).findFirst();
            if (dates.isPresent())
                datesTable.selectRow(dates.get());
            else
                selectNextDate();
        });
    }

    /**
     * Picks the first period in table order whose start is later than today, or the first row when
     * none is. For example, with periods starting before today, after today, then further ahead,
     * the second is selected.
     */
    public void selectNextDate() {
        Match.match(datesTable.getRows().stream().filter(d -> d.from.laterThan(Date.today())).findFirst())
                .some(datesTable::selectRow)
                .none(datesTable::selectFirstRow);
    }

    @Action
    public void datesChanged() {
        super.update(false);
    }

    @Override
    protected List<Filter> filters() {
        // With the checkbox on the filter is state equal to Cancelled, so only cancelled bookings
        // show. With it off, negate makes it state not equal to Cancelled.
        IntFilter stateFilter = IntFilter.create("state", Booking.State.Cancelled.getId());
        if (!cancelled.isSelected())
            stateFilter.negate();
        // A selected period filters by that period. A program with no selected period covers all
        // of its periods. With no program selected the condition [id] = 0 is used.
        Filter programFilter = programList.selected()
                .map(program -> datesTable.selected()
                        .map(dates -> (Filter)IntFilter.create("program_dates", dates.id))
                        .orElse((Filter)IntFilter.create("program_dates.camp_program", program.id)))
                .orElse((Filter)ConditionFilter.create("[id] = 0"));

        List<Filter> result = Lists.newArrayList();
        result.add(stateFilter);
        result.add(programFilter);
        // Unchecked adds no filter, so both cashless and other bookings show.
        if (cashless.isSelected())
            result.add(BooleanFilter.create("cashless", true));

        return result;
    }

    @Override
    protected Dao<BaseBooking> createDao() {
        return new CampBookingDao.Base();
    }

    @Override
    public void add() {
        // Both a program and a period must be selected; otherwise nothing happens.
        if (!programList.selected().isPresent() || !datesTable.selected().isPresent())
            return;
        CampBookingDao dao = new CampBookingDao();
        try {
            // Quota is checked before the booking form opens, and SQL errors are shown in the
            // form's error text.
            if (!dao.hasAvailablePlace(datesTable.selected().get(), conn())) {
                showErrorText(Dict.$("noPlacesAvailable"));
                return;
            }
            FormContext ctx = new FormContext(this);
            // The adding flag makes openedFormClosed reload programs so the booked and available
            // counts refresh.
            ctx.addParam("adding");
            ctx.setParam("camp_program", programList.selected().get());
            ctx.setParam("camp_program_dates", datesTable.selected().get());
            ctx.setParam("manager", AppCore.user());
            openDocument(0, ctx);
        } catch (SQLException e) {
            Log.write(e);
            showErrorText(Dict.$("sqlError") + ": " + e.getMessage());
        }
    }

    @Override
    public void formClosed(FormClosedEvent event) {
        // Only program forms closing in FORM mode trigger a reload, deferred with invokeLater to
        // run after the close event is handled.
        if ("camp_programs".equals(event.getObjectName()) && event.getMode() == FormMode.FORM)
            SwingUtilities.invokeLater(this::updatePrograms);
    }

    /**
     * A booking form that was adding, cancelling or restoring changes the booked counts, so
     * programs are reloaded, provided a period is selected. Every other close is passed to the
     * base class.
     */
    @Override
    public void openedFormClosed(FormClosedEvent event) {
        boolean processed = false;
        if (getObjectName().equals(event.getObjectName()) &&
                (event.getContext().containsParam("adding")
                        || event.getContext().containsParam("cancelled")
                        || event.getContext().containsParam("restored")) &&
                datesTable.selected().isPresent()) {
            updatePrograms();
            processed = true;
        }
        if (!processed)
            super.openedFormClosed(event);
    }

    /**
     * With byProgram true the export takes all non-cancelled bookings of the selected program,
     * ignoring the selected period and both checkboxes. With no program selected it has no program
     * condition. Otherwise it reuses filters(). Rows are ordered by created.
     */
    private void exportBookings(boolean byProgram) {
        showWaitCursor();
        try {
            SqlSelect select = dao().select(conn());
            if (byProgram) {
                select.not("state", Booking.State.Cancelled);
                programList.selected().ifPresent(program -> select.condition("program_dates.camp_program", program.id));
            } else {
                select.filters(filters());
            }
            select.orderBy("created");
            ExcelTableExporter.export(ExcelTable.<SqlRow>create()
                    .setDecimalPrecision(0)
                    .fitToWidth()
                    .setOrientation(ExcelTable.Orientation.Landscape)
                    .column("number", Integer.class, "#", 30, Align.CENTER)
                    .column("program_dates.camp_program.name", String.class, Dict.$("program"), 110)
                    .column("program_dates.name", String.class, Dict.$("programDates"), 75)
                    .column("state", String.class, Dict.$("state"), 114)
                    .column("name", String.class, Dict.$("nameOfChild"), 150)
                    .column("date_of_birth", Date.class, Dict.$("dob"), 93)
                    .column("parent_name", String.class, Dict.$("nameOfParent"), 150)
                    .column("phone", String.class, Dict.$("phone"), 100)
                    .column("prepayment_due_date", Date.class, Dict.$("prepaymentDue"), 92)
                    .column("payment_due_date", Date.class, Dict.$("paymentDue"), 63)
                    .column("total_cost", Money.class, Dict.$("cost"), 70)
                    .column("cashless", String.class, Dict.$("cashlessAbbr"), 20)
                    .column("manager", String.class, Dict.$("manager"), 50)
                    .column("comment", String.class, Dict.$("comment"), 100)
                    .column("size_height", Integer.class, Dict.$("humanHeight"), 30, Align.CENTER)
                    .column("size_chest", Integer.class, Dict.$("chest"), 80, Align.CENTER)
                    .column("size_waist", Integer.class, Dict.$("waist"), 76, Align.CENTER)
                    .column("size_foot", Integer.class, Dict.$("footSize"), 74, Align.CENTER)
                    .column("player_number", String.class, Dict.$("playerNumber"), 97, Align.CENTER)
                    .valueAdapter((row, column) -> {
                        switch (column) {
                            case "number": return row.value("$number").orElse(0);
                            // State is stored as an id; a value that does not convert to an int is
                            // read as id 0.
                            case "state": return row.value("state").map(s -> Booking.State.getById(Util.toInt(s, 0)).toString()).orElse("");
                            // A stored "Y" becomes an X mark and anything else becomes blank.
                            case "cashless": return row.value("cashless").map(b -> "Y".equals(b) ? "X" : "").orElse("");
                            case "manager": return row.value("manager.name").map(StringUtils::abbreviateInitials).orElse("");
                            default:
                                // Size columns show a missing or zero value as an empty cell, for
                                // example size_chest 0 is blank and 96 stays 96.
                                if (column.startsWith("size_"))
                                    return zeroToNull(Util.toInt(row.value(column).orElse(0), 0));
                                return row.value(column).orElse(null);
                        }
                    })
                    .addRows(select));
        } catch (SQLException e) {
            Log.write(e);
            Messenger.error(e, this);
        } finally {
            // The cursor is reset even when the query or the export fails.
            showDefaultCursor();
        }
    }

    private Object zeroToNull(int value) {
        if (value == 0)
            return null;
        return value;
    }

    @Action
    public void copyBooking() {
        table.selected().ifPresent(booking -> {
            // Only the id is kept; the booking is reloaded at paste time.
            clipboard = Optional.of(booking.id);
            action("pasteBooking").setEnabled(true);
        });
    }

    @Action
    public void pasteBooking() {
        // Needs a selected program and period and a free place. The loaded booking is retargeted
        // with copyWith to the selected program and period. The clipboard is cleared only after
        // the form opens, so a booking that no longer loads leaves it unchanged.
        clipboard.ifPresent(bookingID -> {
            if (!programList.selected().isPresent() || !datesTable.selected().isPresent())
                return;
            CampBookingDao dao = new CampBookingDao();
            try {
                if (!dao.hasAvailablePlace(datesTable.selected().get(), conn())) {
                    showMessageText(Dict.$("noPlacesAvailable"));
                    return;
                }
                dao.load(bookingID, conn()).ifPresent(b -> {
                    CampProgram program = programList.selected().get();
                    Dates dates = datesTable.selected().get();
                    FormContext ctx = new FormContext(this);
                    ctx.addParam("adding");
                    ctx.setParam("booking", b.copyWith(program, dates));
                    ctx.setParam("camp_program", program);
                    ctx.setParam("camp_program_dates", dates);
                    ctx.setParam("manager", AppCore.user());
                    openDocument(0, ctx);
                    clipboard = Optional.empty();
                });
            } catch (SQLException e) {
                Log.write(e);
                showErrorText(Dict.$("sqlError") + ": " + e.getMessage());
            }
        });
    }

    /**
     * Checked once when the panel is built, and it decides whether the report button is added.
     */
    private boolean canShowReport() {
        return AppCore.accessControl().canView("camp_report");
    }

    private void showReport() {
        FormContext ctx = new FormContext(this);
        programList.selected().ifPresent(program -> ctx.setParam("program", program));
        datesTable.selected().ifPresent(dates -> ctx.setParam("dates", dates));
        FormManager.open("camp_report", ctx);
    }

    /**
     * Templates for these intrinsic messages are hidden from the mass SMS template choice.
     */
    private static final Set<IntrinsicMessage> excludedIntrinsicMessages = ImmutableSet.of(
            IntrinsicMessage.MeetingReminder, IntrinsicMessage.PassportExpire);

    private void sendSms() {
        // Uses the selected rows, or all rows when none are selected. distinct() collapses
        // recipients that SmsRecipient.equals treats as equal.
        List<SmsRecipient> recipients = table.getMultiselectedOrAll().stream()
                .map(b -> new SmsRecipient(b.phone, b.parentName, b.parentSex, b.manager, 0))
                .distinct()
                .collect(Collectors.toList());
        // Greeting templates and the excluded intrinsic messages are filtered out of the template
        // choice.
        Predicate<MessageTemplate> selectFilter =
                template -> template.type != MessageType.Greeting
                && !excludedIntrinsicMessages.contains(template.intrinsicMessage);
        FormContext context = new FormContext(this);
        context.setParam("recipients", recipients);
        context.setParam("template-filter", selectFilter);
        FormManager.open("send_mass_sms", context);
    }
}
