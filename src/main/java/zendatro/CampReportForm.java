/*
 * Shows a filterable table of non-cancelled camp bookings and exports it to Excel. On startup,
 * init wires the listeners, and loadFilters fetches programs, services, agents and referrers on a
 * background worker. Selecting a program fills the dates list, and each date, service, agent or
 * referrer change calls update, which runs query off the UI thread and replaces the table rows.
 * The shared connection is opened in init and closed in formClosed, and selectionTracking
 * remembers the dates chosen for each program. The checked columns drive both the table layout and
 * the query's sort order.
 */
package zendatro;

import beans.table2.MyTableExcelExporter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.HasId;
import common.base.Money;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.list.MyCheckboxList;
import common.swing.component.list.MyList;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.Form;

import customer.corporate.CorporateCustomerDao;
import customer.corporate.model.BaseCorporateCustomer;

import zendatro.dao.CampBookingDao;
import zendatro.dao.CampProgramDao;
import zendatro.dao.CampServiceDao;
import zendatro.model.Booking;
import zendatro.model.CampProgram;
import zendatro.model.CampService;
import zendatro.model.Column;

import forms.FormClosedEvent;
import forms.FormListener;
import forms.FormManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import order.dao.ReferrerDao;
import order.model.Referrer;

import util.Log;
import util.Messenger;

import static common.swing.component.table.model.HorizontalAlignment.Center;
import static zendatro.model.Column.col;
import static forms.FastFormContext.context;

@SuppressWarnings("Duplicates")
public class CampReportForm extends Form implements FormListener {

    MyList<CampProgram> programList = MyList.create();
    MyList<CampProgram.Dates> datesList = MyList.create();
    MyList<CampService> serviceList = MyList.create();
    MyCheckboxList<Column> columnList = MyCheckboxList.create();
    MyCombobox<BaseCorporateCustomer> agent = MyCombobox.create();
    MyCombobox<Referrer> referrer = MyCombobox.create();
    MyTable<Booking> table = MyTable.create();
    JButton exportButton = buttonDict("export", this::export);
    /**
     * Opened in init and shared by the filter loader and every query; closed in formClosed.
     */
    private Conn conn;

    /**
     * Each column's field (first argument) is the key that valueAdapter switches on and that
     * DEFAULT_COLS names, so a new column needs a matching case there or its cells show null.
     */
    private List<Column> cols = ImmutableList.of(
            col("number", "num", Integer.class, 30, Center),
            col("agent"),
            col("referrer"),
            col("name", "nameOfChild"),
            col("sex", "sex", String.class, 25, Center),
            col("dob", "dob", Date.class, 90),
            col("birth_certificate", "birthCertificate"),
            col("parent_name", "nameOfParent"),
            col("phone"),
            col("email"),
            col("prepayment_due_date", "prepaymentDue", Date.class, 80),
            col("prepayment_date", "prepaid", Date.class, 80),
            col("payment_due_date", "paymentDue", Date.class, 65),
            col("payment_date", "paid", Date.class, 65),
            col("total", "cost", Money.class, 80),
            col("cashless", "cashlessAbbr", Boolean.class, 30),
            col("manager", "manager", String.class, 50),
            col("comment", "comment", String.class),
            col("size_height", "humanHeight", Integer.class, 30, Center),
            col("size_chest", "chest", Integer.class, 80, Center),
            col("size_waist", "waist", Integer.class, 76, Center),
            col("size_foot", "footSize", Integer.class, 74, Center),
            col("player_number", "playerNumber", String.class, 97, Center)
    );

    /**
     * Fields checked in the column list when the form opens; all other columns start unchecked.
     */
    private Set<String> DEFAULT_COLS = ImmutableSet.of(
            "number",
            "name",
            "dob",
            "parent_name",
            "phone",
            "email",
            "total",
            "comment"
    );

    /**
     * Pseudo-entry placed first in every non-empty dates list; its id 0 makes query skip the dates
     * condition, so bookings across all of the program's dates are shown.
     */
    private static final CampProgram.Dates allDates = new CampProgram.Dates(0, Dict.$("all"), null, null, null, 0, 0);
    /**
     * Remembers, per program, the dates last picked, so switching back to a program reselects
     * them; init may seed one entry from form parameters.
     */
    private final Map<CampProgram, CampProgram.Dates> selectionTracking = Maps.newHashMap();

    /**
     * Stamp of the latest update call; results carrying an older stamp are dropped.
     */
    private long lastQueryId;

    /**
     * Sentinel agent entries, matched by identity in query and in the selection handlers: no
     * filter, any agent (-1), or no agent (-2).
     */
    private BaseCorporateCustomer noFilterByAgent = new BaseCorporateCustomer(Dict.$("noFilterByAgent"));
    private BaseCorporateCustomer agentsOnly = new BaseCorporateCustomer(-1, Dict.$("agentsOnly"));
    private BaseCorporateCustomer customersOnly = new BaseCorporateCustomer(-2, Dict.$("customersOnly"));

    /**
     * Sentinel referrer entries, matched by identity like the agent ones: no filter, any referrer
     * (-1), or no referrer (-2).
     */
    private Referrer noFilterByReferrer = new Referrer(Dict.$("noFilterByReferrer"));
    private Referrer withReferrerOnly = new Referrer(-1, Dict.$("withReferrerOnly"));
    private Referrer withoutReferrerOnly = new Referrer(-2, Dict.$("withoutReferrerOnly"));

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    protected String getFormTitle() {
        return Dict.$("report");
    }

    @Override
    protected JComponent build() {
        FormBuilder builder = new FormBuilder("fill:100dlu:grow");
        // The filter panel takes the top 0.3 share and the table the rest; the export and close
        // buttons follow in a row after a glue spacer.
        builder.splitIntoRows(new double[]{0.3},
                filterPanel(),
                table
        );
        builder.panel(FormBuilder.GLUE, exportButton, FormBuilder.UNRELATED_GAP, createCloseButton());
        return builder.getPanel();
    }

    private JPanel filterPanel() {
        // Four equally growing columns: programs, then dates above the referrer and agent filters,
        // then services, then the column chooser.
        FormBuilder builder = new FormBuilder("fill:50dlu:grow(0.25), $lcgap, fill:50dlu:grow(0.25), $lcgap, fill:50dlu:grow(0.25), $lcgap, fill:50dlu:grow(0.25)");
        builder.useEmptyBorder();
        builder.usePreciseLayout();
        builder.panel(programList, 1, 3);
        builder.nextColumn();
        builder.panel(datesList, 1, 1);
        builder.setRowGap("7px");
        builder.field(referrer, 1, 1);
        builder.setRowGap("7px");
        builder.field(agent, 1, 1);
        builder.nextColumn();
        builder.panel(serviceList, 1, 3);
        builder.nextColumn();
        builder.panel(columnList, 1, 3);
        return builder.getPanel();
    }

    /**
     * Bundles the four lists that loadFilters reads in one background job, so they reach the UI
     * together.
     */
    private static class Data {
        public final List<CampProgram> programs;
        public final List<CampService> services;
        public final List<BaseCorporateCustomer> agents;
        public final List<Referrer> referrers;

        public Data(List<CampProgram> programs, List<CampService> services, List<BaseCorporateCustomer> agents, List<Referrer> referrers) {
            this.programs = programs;
            this.services = services;
            this.agents = agents;
            this.referrers = referrers;
        }
    }

    @Override
    protected void init() {
        // When the form is opened with both a program and a dates parameter, that pair seeds
        // selectionTracking, so loadFilters selects that program and updateDates then selects its
        // dates; the raw casts let the untyped parameters in.
        Optional programParam = Optional.ofNullable(formContext.getParam("program"));
        Optional datesParam = Optional.ofNullable(formContext.getParam("dates"));
        if (programParam.isPresent() && datesParam.isPresent()) ((Map) selectionTracking).put(programParam.get(), datesParam.get());

        conn = Conn.create();

        // Columns and their default checks are set before the selection-change listener is
        // attached below.
        columnList.addAll(cols);
        columnList.setSelected(cols.stream().filter(column -> DEFAULT_COLS.contains(column.field)).collect(Collectors.toList()));

        programList.onSelect(this::updateDates);
        columnList.onSelectionChange(this::updateTableStructure);
        table.setColumnValueAdapter(valueAdapter());
        table.onDoubleClick(this::editBooking);
        table.setCurrencyPrecision(0);
        // loadFilters runs its database reads in the background; its success handler fills the
        // lists and selects a program.
        loadFilters();

        datesList.onSelect(this::dateChanged);

        // The synthetic any-service item (id 0) is drawn in gray to set it apart from real
        // services.
        serviceList.setItemRendererHandler((label, service) -> {
            if (service.id == 0) {
                label.setForeground(Colors.GRAY_DARKER);
            }
        });

        agent.addAll(noFilterByAgent, agentsOnly, customersOnly);
        agent.selectFirst();
        // Agent and referrer filters are mutually exclusive: choosing an agent filter while a
        // referrer filter is active resets the referrer to no filter, and this branch makes no
        // update call itself; the referrer handler's else branch calls update when the referrer is
        // at no filter.
        agent.onSelectionChange(customer -> {
            if (customer != noFilterByAgent && referrer.getSelected() != noFilterByReferrer) {
                referrer.setSelected(noFilterByReferrer);
            } else {
                update();
            }
        });
        agent.setItemRendererHandler((label, customer) -> {
            // Entries with an id of 0 or below, such as the -1 and -2 sentinels, are drawn in
            // gray.
            if (customer.getId() <= 0) label.setForeground(Colors.GRAY_DARKER);
        });

        referrer.addAll(noFilterByReferrer, withReferrerOnly, withoutReferrerOnly);
        referrer.selectFirst();
        // Mirror of the agent handler: a referrer choice clears an active agent filter.
        referrer.onSelectionChange(referrer -> {
            if (referrer != noFilterByReferrer && agent.getSelected() != noFilterByAgent) {
                agent.setSelected(noFilterByAgent);
            } else {
                update();
            }
        });
        referrer.setItemRendererHandler((label, referrer) -> {
            if (referrer.getId() <= 0) label.setForeground(Colors.GRAY_DARKER);
        });

    }

    private void updateTableStructure() {
        // Rows are copied before the structure is cleared and added back afterwards, so changing
        // columns keeps the loaded bookings without a new query.
        ImmutableList rows = ImmutableList.copyOf(table.getRows());
        table.clearStructure();
        // Columns are created first; fixed widths and alignments are then applied only to columns
        // where those values are present.
        columnList.getCheckedOrAll().stream().forEach(column -> table.createColumn(column.field, column.type, column.title));
        columnList.getCheckedOrAll().stream().filter(column -> column.width.isPresent()).forEach(column -> table.setFixedWidth(column.field, column.width.get()));
        columnList.getCheckedOrAll().stream().filter(column -> column.alignment.isPresent()).forEach(column -> table.setHorizontalAlignment(column.field, column.alignment.get()));
        table.setFourDigitYear("dob");
        table.updateStructure();
        table.addRows(rows);
    }

    private ColumnValueAdapter<Booking> valueAdapter() {
        // Maps a column field to the booking value shown in it; unknown fields give null. Agent
        // and referrer are optionals: their names are shown, or an empty string when absent.
        return (booking, columnName) -> {
            switch (columnName) {
                case "number": return booking.ordinalNumber;
                case "agent": return booking.agent.map(customer -> ((BaseCorporateCustomer) customer).name).orElse("");
                case "referrer": return booking.referrer.map(referrer -> ((Referrer) referrer).name).orElse("");
                case "name": return booking.name;
                case "dob": return booking.dob;
                case "sex": return booking.sex.letter;
                case "birth_certificate": return booking.birthCertificate;
                case "parent_name": return booking.parentName;
                case "phone": return booking.phone;
                case "email": return booking.email;
                case "prepayment_due_date": return booking.prepaymentDue;
                case "prepayment_date": return booking.prepaymentDate;
                case "payment_due_date": return booking.paymentDue;
                case "payment_date": return booking.paymentDate;
                case "total": return booking.totalCost;
                case "cashless": return booking.cashless;
                case "manager": return booking.manager.name;
                case "comment": return booking.comment;
                // Cloth sizes of 0 are shown as empty cells.
                case "size_height": return zeroToNull(booking.clothSizes.height);
                case "size_chest": return zeroToNull(booking.clothSizes.chest);
                case "size_waist": return zeroToNull(booking.clothSizes.waist);
                case "size_foot": return zeroToNull(booking.clothSizes.foot);
                case "player_number": return booking.playerNumber;
                default: return null;
            }
        };
    }

    /**
     * Example: 0 gives null, while 42 gives a boxed 42.
     */
    private Object zeroToNull(int value) {
        if (value == 0) return null;
        return value;
    }

    private void loadFilters() {
        // The four loads run in one worker on the shared connection; on failure the error is
        // logged and shown, and nothing is added to the lists.
        MySwingWorker.exec(() -> {
            List<CampProgram> programs = new CampProgramDao().loadAll(conn, true);
            List<CampService> services = new CampServiceDao().load(conn);
            List<BaseCorporateCustomer> agents = new CorporateCustomerDao.Base().load(conn);
            List<Referrer> referrers = new ReferrerDao().load(conn);
            return new Data(programs, services, agents, referrers);
        })
        .onSuccess(data -> {
            programList.addAll(data.programs);
            // An id-0 any-service item goes first and is selected, and query ignores id 0, so no
            // service filter applies until the user picks one. The select listener is attached
            // only after that first selection.
            serviceList.add(new CampService(0, Dict.$("anyServices")));
            serviceList.addAll(data.services);
            serviceList.selectFirstItem();
            serviceList.onSelect(service -> update());
            agent.addAll(data.agents);
            referrer.addAll(data.referrers);
            // Builds the table columns from the checked set before a program is selected and rows
            // arrive.
            updateTableStructure();
            // Without a tracked selection, the first program is picked. Otherwise each tracked
            // program is selected in turn, and selecting a program runs updateDates, which
            // restores that program's tracked dates.
            if (selectionTracking.isEmpty()) {
                programList.selectFirstItem();
            } else {
                selectionTracking.forEach((program, dates) -> programList.setSelectedValue(program, true));
            }
        })
        .onFailure(e -> {
            Log.write(e); Messenger.error(e.getMessage(), this);
        });
    }

    private void dateChanged(CampProgram.Dates dates) {
        // Records the dates under the currently selected program before querying, so updateDates
        // can restore them later.
        selectionTracking.put(programList.getSelectedItem(), dates);
        update();
    }

    private void updateDates(CampProgram program) {
        // A program with dates gets the all-dates entry first. One without dates leaves the list
        // empty and clears the table. A tracked dates entry is then reselected; otherwise the
        // first item is selected, which is allDates when the list is not empty.
        datesList.clear();
        if (program.dates.size() > 0) {
            datesList.add(allDates);
            datesList.addAll(program.dates);
        } else
            table.clear();
        if (selectionTracking.containsKey(program))
            datesList.setSelectedValue(selectionTracking.get(program), true);
        else
            datesList.selectFirstItem();
    }

    @Override
    protected void formClosed() {
        Conn.close(conn);
    }

    private void update() {
        // nanoTime stamps this request. When updates overlap, only a result whose id still equals
        // lastQueryId replaces the rows: a slow query stamped 100 that finishes after one stamped
        // 200 is discarded. On failure the table is cleared.
        lastQueryId = System.nanoTime();
        MySwingWorker.exec(() -> query(lastQueryId))
        .onSuccess(result -> {
            if (result.queryId == lastQueryId) {
                table.clear();
                table.addRows(result.rows);
            }
        })
        .onFailure(e -> {
            Log.write(e); table.clear(); Messenger.error(e.getMessage(), this);
        });
    }

    /**
     * Pairs the fetched rows with the stamp of the update that asked for them.
     */
    public static final class Result {
        public final long queryId;
        public final List<Booking> rows;
        public Result(long queryId, List<Booking> rows) {
            this.queryId = queryId;
            this.rows = rows;
        }
    }

    private Result query(long queryId) throws SQLException {
        // Builds one select with a condition for each active filter. Cancelled bookings are always
        // excluded, and the all-dates, any-service and no-filter entries add no condition.
        List<Booking> rows = Lists.newArrayList();
        CampBookingDao dao = new CampBookingDao();
        SqlSelect select = dao.select(conn);
        select.not("state", Booking.State.Cancelled);
        programList.selected().ifPresent(program -> select.condition("program_dates.camp_program", new HasId[]{program}));
        datesList.selected().filter(dates -> dates.id != 0).ifPresent(dates -> select.condition("program_dates", new HasId[]{dates}));
        serviceList.selected().filter(service -> service.id != 0).ifPresent(service -> select.condition("camp_program_booking_services.program_service.service", new HasId[]{service}));
        // agentsOnly requires a non-zero agent, customersOnly requires agent 0, and a real agent
        // matches by id; referrers below follow the same scheme.
        agent.selected().filter(customer -> customer != noFilterByAgent).ifPresent(customer -> {
            if (customer == agentsOnly) {
                select.not("agent", 0);
            } else if (customer == customersOnly) {
                select.condition("agent", 0);
            } else {
                select.condition("agent", new HasId[]{customer});
            }
        });
        referrer.selected().filter(referrer -> referrer != noFilterByReferrer).ifPresent(referrer -> {
            if (referrer == withReferrerOnly) {
                select.not("referrer", 0);
            } else if (referrer == withoutReferrerOnly) {
                select.condition("referrer", 0);
            } else {
                select.condition("referrer", new HasId[]{referrer});
            }
        });
        // Sorts by child name when the name column is in checkedOrAll, else by parent name when
        // that column is, else adds no ordering.
        Collection<Column> checkedOrAll = columnList.getCheckedOrAll();
        Optional<Column> nameColumn = checkedOrAll.stream().filter(column -> column.field.equals("name")).findFirst();
        nameColumn.ifPresent(column -> select.orderBy("name"));
        if (!nameColumn.isPresent()) checkedOrAll.stream().filter(column -> column.field.equals("parent_name")).findFirst().ifPresent(column -> select.orderBy("parent_name"));
        // Each row gets a running position starting at 1, passed to dao.model along with the
        // current select row.
        int index = 1;
        while (select.next()) rows.add(dao.model(select, index++));
        return new Result(queryId, rows);
    }

    /**
     * Opens the booking form for the selected row with this form as context;
     * formClosed(FormClosedEvent) refreshes the table when such a form closes.
     */
    private void editBooking() {
        table.selected().ifPresent(booking -> {
            FormManager.open("camp_program_bookings", booking.id, context(this, booking).setId(booking.id));
        });
    }

    @Override
    public void formClosed(FormClosedEvent event) {
        // Only closing a booking form triggers a new query; other forms are ignored.
        if ("camp_program_bookings".equals(event.getObjectName())) update();
    }

    private void export() {
        // The wait cursor is reset in finally, so a failed export still restores the default
        // cursor.
        Swing.showWaitCursor(exportButton);
        try {
            MyTableExcelExporter.export(table);
        } finally {
            Swing.showDefaultCursor(exportButton);
        }

    }
}
