/*
 * Shows the change history of one traveler order, optionally narrowed to one package, as a list of
 * changes above the field values that the selected change logged. On open, load() runs the
 * loadFields methods, which gather each table's current and removed row ids, read their logged
 * values from the changelog database into fields, and record the ids in objectToIds.
 * loadChangelog() then reads the changes for those ids, adds synthetic added/removed entries, and
 * builds one list row per changelog and change type, linked to its objects through
 * changelogObjects. Selecting a row makes syncFields() sort and show the linked entries.
 */
package agent.order;

import changelog.ChangelogFieldType;
import changelog.ChangelogManager;
import changelog.ChangelogType;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.jidesoft.swing.JideSplitPane;

import common.base.HasId;
import common.base.date.Datetime;
import common.base.util.StringUtils;
import common.db.Conn;
import common.db.Databases;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.Resources;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;
import common.util.IntPair;

import config.Schema;

import core.KernelApplication;
import core.forms.Form;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import order.TravelerOrderState;
import order.pack.TransferTypes;
import order.pack.VisaService;
import order.pack.VisaState;
import order.service.OrderServiceType;

import org.jdesktop.application.Application;

import util.Curr;
import util.Log;
import util.Messenger;
import util.datetime.DateFormat;
import util.sql.SQL;

import view.schema.ObjectView;

/**
 * Expects the integer form params order and package. A package of 0 limits the history to
 * order-level tables and costs.
 */
@SuppressWarnings("unchecked")
public class AgentOrderHistoryForm extends Form {

    @Override
    protected void init() {
        // The upper table gets one row per change. Its hidden values (changelog, changelog_object,
        // changelog_and_type, type) are set on each row in loadChangelog and are not columns.
        objectTable.createColumn("type", String.class, getText("column.type"));
        objectTable.createColumn("datetime", Datetime.class, getText("column.datetime"));
        objectTable.createColumn("user", String.class, getText("column.user"));
        objectTable.createColumn("role", String.class, getText("column.role"));
        objectTable.createColumn("host", String.class, getText("column.host"));
        objectTable.createColumn("ip", String.class, getText("column.ip"));
        objectTable.updateStructure();

        // The lower table pairs a field label with its displayed value for the selected change.
        fieldTable.createColumn("name", String.class, getText("column.name"));
        fieldTable.createColumn("value", String.class, getText("column.value"));
        fieldTable.setDefaultFixedColumnWidths();
        fieldTable.updateStructure();
        // The name column gets 30 and the value column 70 of each 100 units of width.
        // updateColumnSizes applies these widths once the structure exists.
        fieldTable.setRelativeWidth("name", 30);
        fieldTable.setRelativeWidth("value", 70);
        fieldTable.updateColumnSizes();
    }

    @Override
    public void createForm() {
        // A value of 0 for either id counts as absent: load() does nothing without an order, and
        // loadFields skips every package-level table without a package.
        orderId = formContext.getIntParam("order");
        packageId = formContext.getIntParam("package");
        // The changelog manager supplies the schema used by every changelog query and the disabled
        // flag that load() checks.
        changelogManager = ((KernelApplication) Application.getInstance()).getChangelogManager();
        super.createForm();
    }

    @Override
    public int getMinWidth() {
        return 700;
    }

    @Override
    protected JComponent build() {
        // One column at least 100 dialog units wide that takes all extra width, and one row at
        // least 300 pixels high that takes all extra height.
        FormBuilder builder = new FormBuilder("fill:100dlu:grow");
        builder.setRowSpec("fill:300px:grow");
        JideSplitPane splitPane = builder.splitIntoRows(objectTable, fieldTable);
        splitPane.setProportionalLayout(true);
        // With proportional layout, the change list keeps 40 percent of the height on resize and
        // the field list keeps the rest.
        splitPane.setProportions(new double[] {0.4});
        builder.buttons(createCloseButton());
        return builder.getPanel();
    }

    @Override
    protected void formOpened() {
        // Data is loaded before the selection listener exists, so filling the change list cannot
        // call syncFields on half-built maps. attachListeners then selects the newest change,
        // which fires the listener once.
        load();
        attachListeners();
    }

    private void attachListeners() {
        objectTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                syncFields();
            }
        });
        // This is skipped for an empty history, where there is no row 0 to select, so the field
        // table stays empty.
        if (objectTable.getRowCount() > 0) {
            objectTable.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    private void syncFields() {
        // A null row means nothing is selected. The method returns before clearing, so the details
        // of the last selection stay visible.
        Row currentRow = objectTable.getCurrentRow();
        if (currentRow == null) {
            return;
        }
        fieldTable.clear();

        // The key is the (changelog id, change type) pair that loadChangelog stored on the row.
        // Both multimap lookups return empty collections for unknown keys, so a change with no
        // entries shows an empty table instead of failing.
        IntPair changelog = (IntPair) currentRow.getInvisibleValue("changelog_and_type");
        Collection<Integer> objects = changelogObjects.get(changelog);
        List<ObjectFieldValue> values = Lists.newArrayList();

        for (Integer object : objects) {
            values.addAll(fields.get(object));
        }

        // Natural order is ObjectFieldValue.compareTo: object group priority, then object id, then
        // field priority. The sort is stable, so entries with equal keys keep the order they were
        // collected in.
        for (ObjectFieldValue field : Ordering.natural().sortedCopy(values)) {
            Row row = fieldTable.addRow();
            row.setValue("name", field.field);
            row.setValue("value", field.value);
        }
    }

    private void load() {
        // With no order id, or with the changelog disabled, the form opens with both tables empty.
        if (orderId == 0 || changelogManager.disabled()) {
            return;
        }

        showWaitCursor();
        // Logged values live in a separate database. keisConn reads the changelog, and conn reads
        // current rows and catalog names.
        Conn keisConn = Conn.create(Databases.Changelog);
        Conn conn = Conn.create();

        try {
            // Order matters: loadChangelog reads objectToIds and fields, which only loadFields
            // fills. If loadFields throws, loadChangelog never runs and the change list stays
            // empty, while entries already collected remain in the maps.
            loadFields(conn, keisConn);
            loadChangelog(conn, keisConn);
        } catch (SQLException ex) {
            Log.write(ex);
            Messenger.error(ex, this);
        } finally {
            showDefaultCursor();
            // The cursor is restored and both connections are closed whether loading succeeded or
            // failed.
            Conn.close(keisConn);
            Conn.close(conn);
        }
    }

    private void loadFields(Conn conn, Conn keisConn) throws SQLException {
        // Each call appends its table and ids to objectToIds, and that map decides which tables
        // loadChangelog queries.
        loadFields("traveler_order", orderId, travelerOrderFields, conn, keisConn);
        loadTravelerOrderCosts(conn, keisConn);

        if (packageId != 0) {
            // Only with a package are the service row, its packages, its package services and
            // their detail rows included.
            loadFields("traveler_order_services", packageId, travelerOrderServiceFields, conn, keisConn);
            loadTravelerOrderPackages(conn, keisConn);

            SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
            select.select("id");
            select.condition("service", packageId);
            // Current package service ids come from the main database. getRemovedIds adds those
            // the changelog shows were created for this service but are no longer there. For
            // example, current ids {5, 7} plus logged additions for 5, 7 and 9 give {5, 7, 9}.
            Set<Integer> packageServices = Sets.newHashSet(select.getIntList("id"));
            packageServices.addAll(getRemovedIds("traveler_order_package_services", "service", packageId, packageServices, keisConn));
            loadFields("traveler_order_package_services", packageServices, travelerOrderPackageServiceFields, conn, keisConn);

            // Detail rows are looked up by package_service in the main database only. No changelog
            // lookup adds removed detail rows here.
            loadTravelerOrderPackageServices("traveler_order_package_flights", packageServices, travelerOrderPackageFlightFields, conn, keisConn);
            loadTravelerOrderPackageServices("traveler_order_package_trains", packageServices, travelerOrderPackageFlightFields, conn, keisConn);
            loadTravelerOrderPackageServices("traveler_order_package_hotels", packageServices, travelerOrderPackageHotelFields, conn, keisConn);
            loadTravelerOrderPackageServices("traveler_order_package_visas", packageServices, travelerOrderPackageVisaFields, conn, keisConn);
            loadTravelerOrderPackageServices("traveler_order_package_transfers", packageServices, travelerOrderPackageTransferFields, conn, keisConn);
        }
    }

    /**
     * Collects the ids of one detail table's rows that belong to any of the given package
     * services, then loads their logged values.
     */
    private void loadTravelerOrderPackageServices(String table, Collection<Integer> packageServices, Map<String, LabelAndPriority> fieldsMap, Conn conn, Conn keisConn) throws SQLException {
        SqlSelect select = new SqlSelect(table, conn);
        select.select("id");
        select.condition("package_service", packageServices);
        Set<Integer> ids = Sets.newHashSet(select.getIntList("id"));
        loadFields(table, ids, fieldsMap, conn, keisConn);
    }

    /**
     * Costs not tied to a service are selected by service 0. With a package open, that package's
     * costs are included as well.
     */
    private void loadTravelerOrderCosts(Conn conn, Conn keisConn) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_costs", conn);
        select.select("id");
        if (packageId == 0) {
            select.condition("service", 0);
        } else {
            select.condition("service", Lists.newArrayList(0, packageId));
        }
        select.condition("traveler_order", orderId);
        Set<Integer> costIds = Sets.newHashSet(select.getIntList("id"));
        costIds.addAll(getRemovedIds("traveler_order_costs", "traveler_order", orderId, costIds, keisConn));
        loadFields("traveler_order_costs", costIds, travelerOrderCostFields, conn, keisConn);
    }

    /**
     * Finds rows that an ADD change logged with the given reference field pointing at id, but that
     * are not in currentIds, so rows that existed once and are gone or re-linked now. Only values
     * logged by the ADD itself count, so rows whose link was set later by an edit are not found.
     */
    private Set<Integer> getRemovedIds(String table, String field, int id, Set<Integer> currentIds, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("changelog_reference", conn, changelogManager.getDataSchema());
        select.select("changelog_object.object_id").as("removed_id");
        select.condition("changelog_object.type", new HasId[] {ChangelogType.ADD});
        select.condition("changelog_object.object.name", table);
        select.condition("field.name", field);
        select.condition("value", id);
        // With no current ids there is nothing to exclude, so every logged addition counts as
        // removed.
        if (currentIds.size() > 0) {
            select.not("changelog_object.object_id", currentIds);
        }
        // The set copy drops duplicates when one object appears in several matching records.
        return ImmutableSet.copyOf(select.getIntList("removed_id"));
    }

    /**
     * Recovers the service type of a package service that no longer exists from the type value
     * logged when it was added. It returns null when no such record exists, and the caller then
     * keeps the generic table.
     */
    private OrderServiceType getTypeOfRemovedPackageService(int packageServiceId, Conn conn) throws SQLException {
        OrderServiceType packageServiceType = null;

        SqlSelect select = new SqlSelect("changelog_reference", conn, changelogManager.getDataSchema());
        select.select("value");
        select.condition("changelog_object.type", new HasId[] {ChangelogType.ADD});
        select.condition("changelog_object.object.name", "traveler_order_package_services");
        select.condition("changelog_object.object_id", packageServiceId);
        select.condition("field.name", "type");
        if (select.next()) {
            packageServiceType = OrderServiceType.get(select.getInt("value"));
            select.close();
        }

        return packageServiceType;
    }

    /**
     * Same pattern as for package services: the service's current package rows plus removed ones
     * found in the changelog.
     */
    private void loadTravelerOrderPackages(Conn conn, Conn keisConn) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_package", conn);
        select.select("id");
        select.condition("service", packageId);
        Set<Integer> packageIds = Sets.newHashSet(select.getIntList("id"));
        packageIds.addAll(getRemovedIds("traveler_order_package", "service", packageId, packageIds, keisConn));
        loadFields("traveler_order_package", packageIds, travelerOrderPackageFields, conn, keisConn);
    }

    private void loadFields(String table, int id, Map<String, LabelAndPriority> fieldsMap, Conn conn, Conn keisConn) throws SQLException {
        // Wraps the single id so that both overloads share one path.
        loadFields(table, Lists.newArrayList(id), fieldsMap, conn, keisConn);
    }

    /**
     * Reads every logged value of the given rows of one table and turns those listed in fieldsMap
     * into display entries, keyed by changelog object id, which identifies one change to one row.
     * Fields missing from fieldsMap are skipped, as are values for which getStringValue returns
     * null.
     */
    private void loadFields(String table, Collection<Integer> ids, Map<String, LabelAndPriority> fieldsMap, Conn conn, Conn keisConn) throws SQLException {
        // An empty set records nothing in objectToIds, so loadChangelog never queries this table.
        if (ids.isEmpty()) {
            return;
        }
        objectToIds.putAll(table, ids);

        Map<Integer, ObjectFieldValue> subtypeFields = Maps.newHashMap();

        // Logged values are stored in one table per value kind. Only the kinds used by this
        // table's fields are queried, each once for all ids.
        Set<ChangelogFieldType> types = getChangelogFieldTypes(table);
        for (ChangelogFieldType changelogFieldType : types) {
            SqlSelect select = new SqlSelect(changelogFieldType.getTableName(), keisConn, changelogManager.getDataSchema());
            select.select("changelog_object");
            select.select("field.name");
            select.select("value");
            select.select("changelog_object.object_id");
            select.select("changelog_object.type");
            // Only reference values carry an offset, which unref uses to pick the referenced
            // object schema.
            if (changelogFieldType == ChangelogFieldType.REFERENCE) {
                select.select("offset");
            }
            select.condition("changelog_object.object.name", table);
            select.condition("changelog_object.object_id", ids);

            while (select.next()) {
                String fieldName = select.getString("field.name");
                if (fieldsMap.containsKey(fieldName)) {
                    String stringValue = getStringValue(table, fieldName, changelogFieldType, select, conn);
                    if (stringValue != null) {
                        int objectId = select.getInt("changelog_object.object_id");

                        ObjectFieldValue fvalue;
                        if ("traveler_order_package_services".equals(table)) {
                            // Package service fields take their label and sort group from the
                            // service's current type.
                            fvalue = getPackageServiceFieldValue(objectId, fieldName, stringValue, conn);
                        } else {
                            LabelAndPriority label = fieldsMap.get(fieldName);
                            // Detail-row entries take their package service's id as objectId, so
                            // they sort next to that service's own entries. This costs one query
                            // per logged value. Other tables keep their own row id.
                            int packageServiceId = isPackageSubService(table)
                                    ? getPackageServiceIdUseSubserviceId(objectId, table, conn)
                                    : objectId;
                            fvalue = new ObjectFieldValue(packageServiceId, objectPriorities.get(table), label.priority, label.label, stringValue);
                        }

                        int changelogObject = select.getInt("changelog_object");
                        // ArrayListMultimap keeps every value, so one change to several fields
                        // yields several entries under one changelog object.
                        fields.put(changelogObject, fvalue);

                        // The package service's type entry is remembered so that it can be dropped
                        // below when the same change also logged other fields.
                        if ("traveler_order_package_services".equals(table) && "type".equals(fieldName)) {
                            subtypeFields.put(changelogObject, fvalue);
                        }
                    }
                }
            }
        }

        // the "type" entry is only kept when the changelog object has no other fields
        for (Integer changelogObject : subtypeFields.keySet()) {
            // remove(key, value) drops only this one entry. ObjectFieldValue does not override
            // equals, so the match is the very instance stored above. For example, an addition
            // that logged type, date and name keeps only date and name.
            if (fields.get(changelogObject).size() > 1) {
                fields.remove(changelogObject, subtypeFields.get(changelogObject));
            }
        }
    }

    /**
     * Only these four detail tables are regrouped under their package service in loadFields.
     */
    private boolean isPackageSubService(String table) {
        return "traveler_order_package_flights".equals(table) ||
                "traveler_order_package_hotels".equals(table) ||
                "traveler_order_package_visas".equals(table) ||
                "traveler_order_package_transfers".equals(table);
    }

    /**
     * Reads a detail row's current package_service from the main database.
     */
    private int getPackageServiceIdUseSubserviceId(int id, String table, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect(table, conn);
        select.select("package_service");
        select.condition("id", id);
        return select.getInt("package_service");
    }

    /**
     * Turns one logged value into display text, or null to hide it. References resolve to a
     * catalog name and fall back to the id when the name comes back empty. A state field of a
     * table other than visas or the order, an undefined visa state, and an undefined transfer type
     * all yield null. Other ints print as numbers, and remaining kinds go through String.valueOf.
     */
    private String getStringValue(String table, String field, ChangelogFieldType changelogFieldType, SqlSelect select, Conn conn) throws SQLException {
        String result = null;
        if (changelogFieldType == ChangelogFieldType.REFERENCE) {
            int objectRef = select.getInt("value");
            // A zero reference logged by an ADD change is hidden rather than shown as 0.
            if (select.getInt("changelog_object.type") == ChangelogType.ADD.id && select.getInt("value") == 0) {
                return result;
            }
            result = unref(table, field, objectRef, select.getInt("offset"), conn);
            if ("".equals(result)) {
                result = String.valueOf(select.getInt("value"));
            }
        } else if (changelogFieldType == ChangelogFieldType.DATETIME) {
            result = getFormattedDate(select.getJavaDate("value"));
        } else if (changelogFieldType == ChangelogFieldType.CURRENCY) {
            result = Curr.format(select.getBigDecimal("value"));
        } else if (changelogFieldType == ChangelogFieldType.INT) {
            if ("state".equals(field)) {
                if ("traveler_order_package_visas".equals(table)) {
                    VisaState visaState = VisaState.of(select.getInt("value"));
                    if (visaState != VisaState.Undefined) {
                        // The text comes from VisaService's resources, under a key built from the
                        // state constant's name with its first letter lowered.
                        result = getText("checkbox." + StringUtils.uncapitalize(visaState.toString()), VisaService.class);
                    }
                } else if ("traveler_order".equals(table)) {
                    result = TravelerOrderState.getById(select.getInt("value")).toString();
                }
            } else if ("traveler_order_package_transfers".equals(table) && "type".equals(field)) {
                TransferTypes transferType = TransferTypes.getById(select.getInt("value"));
                if (transferType != TransferTypes.Undefined) {
                    result = transferType.label;
                }
            } else {
                result = String.valueOf(select.getInt("value"));
            }
        } else {
            result = String.valueOf(select.getObject("value"));
        }
        return result;
    }

    /**
     * Only an exact midnight counts as a plain date: hour, minute and second must all be 0,
     * milliseconds are ignored, and the default time zone applies. So 00:00:00 prints with the
     * date format and 00:00:30 with the date-time format.
     */
    private String getFormattedDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String result;
        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0) {
            result = DateFormat.df.format(date);
        } else {
            result = DateFormat.dtf.format(date);
        }
        return result;
    }

    /**
     * The service's current type picks the object priority of its detail table, so a hotel service
     * sorts at 9 with hotels. The type also fills the placeholder of the label, whose map holds
     * resource keys rather than resolved text.
     */
    private ObjectFieldValue getPackageServiceFieldValue(int id, String field, String fieldValue, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
        select.select("type");
        select.condition("id", id);
        OrderServiceType type = OrderServiceType.get(select.getInt("type"));
        int objectPriority = objectPriorities.get(serviceDetailTables.get(type));

        LabelAndPriority label = travelerOrderPackageServiceFields.get(field);
        String fieldLabel = getText(label.label, type.label);
        int priority = label.priority;

        // The type field stands for the creation of the service. The type text becomes the label,
        // a masculine or feminine row-added text becomes the value, and priority -1 puts it before
        // the object's other fields.
        if ("type".equals(field)) {
            fieldLabel = fieldValue;
            fieldValue = getText("label.rowAdded" + getGenderSuffix(serviceDetailTables.get(type)));
            priority = -1;
        }

        return new ObjectFieldValue(id, objectPriority, priority, fieldLabel, fieldValue);
    }

    private void loadChangelog(Conn conn, Conn keisConn) throws SQLException {
        // User and role names are loaded once and then looked up by id for each row.
        Map<Integer, String> users = SQL.getIdNameMap("users", conn);
        Map<Integer, String> roles = SQL.getIdNameMap("roles", conn);

        // The set of detail tables, used below to skip their additions that have no entries.
        final Set<String> packageSubServices = ImmutableSet.copyOf(serviceDetailTables.values());

        List<Row> rows = Lists.newArrayList();
        for (String table : objectToIds.keySet()) {
            SqlSelect select = new SqlSelect("changelog_objects", keisConn, changelogManager.getDataSchema());
            select.select("id");
            select.select("type");
            select.select("changelog");
            select.select("changelog.datetime");
            select.select("changelog.user");
            select.select("changelog.role");
            select.select("changelog.host.name");
            select.select("changelog.ip.ip");
            select.select("changelog.database");
            select.select("object_id");
            select.condition("object.name", table);
            select.condition("object_id", objectToIds.get(table));
            select.orderByDesc("changelog.datetime");
            select.orderBy("type");
            // Each table's changes come newest first, with ties ordered by type id.
            while (select.next()) {
                int ch = select.getInt("changelog");
                int type = select.getInt("type");
                int changelogObject = select.getInt("id");

                ChangelogType changelogType = ChangelogType.get(type);
                IntPair changelogAndType = new IntPair(ch, type);

                // A removal logs no field values, so a single entry stands for it, showing the
                // object's label and a removed text. Its field priority 0 puts it first within its
                // group.
                if (changelogType == ChangelogType.REMOVE) {
                    String objectTable = table;
                    // For a package service, the type logged at creation picks the detail table,
                    // so the label names the kind of service.
                    if ("traveler_order_package_services".equals(table)) {
                        OrderServiceType removedType = getTypeOfRemovedPackageService(select.getInt("object_id"), keisConn);
                        if (removedType != null) {
                            objectTable = serviceDetailTables.get(removedType);
                        }
                    }

                    fields.put(changelogObject, new ObjectFieldValue(
                            0,
                            getObjectPriority(objectTable),
                            0,
                            getObjectLabel(objectTable),
                            getText("label.rowRemoved" + getGenderSuffix(objectTable))));
                } else if (fields.get(changelogObject).isEmpty()) {
                    // A change with no entries produces no list row at all, because continue also
                    // skips row creation. Only additions to order, cost, package and package
                    // service rows get a generic added entry instead.
                    if (changelogType != ChangelogType.ADD ||
                            packageSubServices.contains(table) ||
                            "traveler_order_services".equals(table)) {
                        continue;
                    }
                    // A package service without entries is labelled with the flight table's name
                    // and gender.
                    String objectTable = "traveler_order_package_services".equals(table) ? "traveler_order_package_flights" : table;

                    fields.put(changelogObject, new ObjectFieldValue(
                            0,
                            getObjectPriority(objectTable),
                            0,
                            getObjectLabel(objectTable),
                            getText("label.rowAdded" + getGenderSuffix(objectTable))));
                }

                // Several objects changed by the same changelog with the same change type share
                // one row. Only the first creates the row, and every object id is appended under
                // the key. For example, one save that edits the order and two costs gives a single
                // row whose details list all three.
                if (!changelogObjects.containsKey(changelogAndType)) {
                    Row row = objectTable.createRow();
                    row.setValue("type", changelogType != null ? changelogType.toString() : "");
                    row.setValue("datetime", select.getDatetime("changelog.datetime"));
                    row.setValue("user", users.get(select.getInt("changelog.user")));
                    row.setValue("role", roles.get(select.getInt("changelog.role")));
                    row.setValue("host", select.getString("changelog.host.name"));
                    row.setValue("ip", select.getString("changelog.ip.ip"));
                    // The hidden changelog_object holds only the first object of the pair.
                    // syncFields reads the full list from changelogObjects.
                    row.setInvisibleValue("changelog", select.getInt("changelog"));
                    row.setInvisibleValue("changelog_object", changelogObject);
                    row.setInvisibleValue("changelog_and_type", changelogAndType);
                    row.setInvisibleValue("type", type);
                    rows.add(row);
                }
                changelogObjects.put(changelogAndType, changelogObject);
            }
        }

        // Rows are collected table by table, and objectToIds gives its tables in no defined order.
        // The sort therefore repeats the per-query order across all tables: newest first, then
        // ascending type id.
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row row1, Row row2) {
                int compare = row2.getDate("datetime").compareTo(row1.getDate("datetime"));
                if (compare == 0) {
                    compare = row1.getInvisibleInt("type") - row2.getInvisibleInt("type");
                }
                return compare;
            }
        });

        objectTable.addRows(rows);
    }

    /**
     * Uses the singular name from the table's view, or empty text when there is no view.
     * Insurances and other services use their own resource texts instead.
     */
    private String getObjectLabel(String table) {
        ObjectView objectView = Schema.view.get(table);
        String label = objectView == null ? "" : objectView.getSingularName();
        if ("traveler_order_package_insurances".equals(table)) {
            label = getText("label.insurance");
        } else if ("traveler_order_package_other_services".equals(table)) {
            label = getText("label.otherService");
        }
        return label;
    }

    /**
     * Picks the F or M variant of a resource key. traveler_order_costs turns label.rowRemoved into
     * label.rowRemovedF, and traveler_order_package_hotels turns it into label.rowRemovedM.
     */
    private String getGenderSuffix(String table) {
        return femininObjects.contains(table) ? "F" : "M";
    }

    /**
     * Tables without a priority get 0 and sort together with the order itself.
     */
    private int getObjectPriority(String table) {
        return objectPriorities.containsKey(table) ? objectPriorities.get(table) : 0;
    }

    /**
     * Collects the distinct changelog value kinds of a table's fields. Fields whose schema type
     * has no changelog kind convert to null and are skipped.
     */
    private Set<ChangelogFieldType> getChangelogFieldTypes(String table) {
        Set<ChangelogFieldType> types = Sets.newHashSet();
        ObjectSchema dataSchema = DataSchema.get(table);
        for (FieldSchema fieldSchema : dataSchema.getFields()) {
            ChangelogFieldType type = ChangelogFieldType.convert(fieldSchema.getType(), fieldSchema.getSubtype());
            if (type == null) {
                continue;
            }
            types.add(type);
        }
        return types;
    }

    /**
     * Resolves a logged reference for display. The offset picks the field's referenced object
     * schema. Only catalog objects that have a name field are looked up by id in the main
     * database; any other reference shows its id as text.
     */
    private String unref(String objectName, String fieldName, int id, int offset, Conn conn) throws SQLException {
        ObjectSchema objectSchema = DataSchema.get(objectName);
        FieldSchema fieldSchema = objectSchema.getField(fieldName);
        ObjectSchema refSchema = fieldSchema.getRefObject(offset);
        if (refSchema.isCatalog() && refSchema.hasField("name")) {
            SqlSelect select = SqlSelect.create(refSchema.getName(), "name", "id", id, conn);
            return select.getString("name");
        }
        return String.valueOf(id);
    }

    /**
     * The upper list of changes and the lower list of the selected change's field values.
     */
    MyTable<Row> objectTable = MyTable.create();
    MyTable<Row> fieldTable = MyTable.create();

    /**
     * Set from the form params in createForm, where 0 stands for absent.
     */
    private int orderId, packageId;
    private ChangelogManager changelogManager;

    /**
     * Display entries keyed by changelog object id. loadFields fills them, and loadChangelog adds
     * synthetic entries.
     */
    private Multimap<Integer, ObjectFieldValue> fields = ArrayListMultimap.create();
    /**
     * Maps each table name to the row ids loaded for it. Its keys decide which tables
     * loadChangelog reads.
     */
    private Multimap<String, Integer> objectToIds = ArrayListMultimap.create();
    /**
     * Maps each (changelog id, change type) pair to the changelog object ids shown under that list
     * row.
     */
    private Multimap<IntPair, Integer> changelogObjects = ArrayListMultimap.create();

    /**
     * Group order of entries in the detail list, lowest first, so order fields at 0 come before
     * costs at 14.
     */
    private static final Map<String, Integer> objectPriorities = ImmutableMap.<String, Integer>builder()
            .put("traveler_order", 0)
            .put("traveler_order_services", 2)
            .put("traveler_order_package", 3)
            .put("traveler_order_package_services", 4)
            .put("traveler_order_package_flights", 5)
            .put("traveler_order_package_trains", 6)
            .put("traveler_order_package_buses", 7)
            .put("traveler_order_package_excursion_tours", 8)
            .put("traveler_order_package_hotels", 9)
            .put("traveler_order_package_visas", 10)
            .put("traveler_order_package_transfers", 11)
            .put("traveler_order_package_insurances", 12)
            .put("traveler_order_package_other_services", 13)
            .put("traveler_order_costs", 14)
            .build();

    /**
     * Maps each service type to the table that holds that type's details. It supplies package
     * services' labels, priorities and gender, and the set of detail tables in loadChangelog.
     */
    private static final Map<OrderServiceType, String> serviceDetailTables =
            ImmutableMap.<OrderServiceType, String>builder()
            .put(OrderServiceType.Flight, "traveler_order_package_flights")
            .put(OrderServiceType.Train, "traveler_order_package_trains")
            .put(OrderServiceType.Bus, "traveler_order_package_buses")
            .put(OrderServiceType.Hotel, "traveler_order_package_hotels")
            .put(OrderServiceType.Visa, "traveler_order_package_visas")
            .put(OrderServiceType.Transfer, "traveler_order_package_transfers")
            .put(OrderServiceType.Insurance, "traveler_order_package_insurances")
            .put(OrderServiceType.OtherService, "traveler_order_package_other_services")
            .put(OrderServiceType.ExcursionTour, "traveler_order_package_excursion_tours")
            .build();

    /**
     * Tables whose added and removed texts take the F variant; every other table takes M.
     */
    private static final Set<String> femininObjects = ImmutableSet.of(
            "traveler_order",
            "traveler_order_services",
            "traveler_order_package_services",
            "traveler_order_package_visas",
            "traveler_order_package_insurances",
            "traveler_order_package_other_services",
            "traveler_order_costs");

    /**
     * Looks texts up in this class's resources and fills the replacements into their placeholders.
     */
    private static String getText(String key, String... replacements) {
        return getText(key, AgentOrderHistoryForm.class, replacements);
    }

    /**
     * Lets a caller read another class's resources, as the visa state texts do.
     */
    private static String getText(String key, Class clsForText, String... replacements) {
        return Resources.getText(key, clsForText, replacements);
    }

    /**
     * One line of the detail list: the field label and value, plus the three keys that sort it.
     */
    private static class ObjectFieldValue implements Comparable<ObjectFieldValue> {

        /**
         * objectId groups the entries of one row. Detail-row entries carry their package service
         * id, and synthetic added/removed entries carry 0.
         */
        public final int objectId, objectPriority, fieldPriority;
        public final String field, value;

        public ObjectFieldValue(int objectId, int objectPriority, int fieldPriority, String field, String value) {
            this.objectId = objectId;
            this.objectPriority = objectPriority;
            this.fieldPriority = fieldPriority;
            this.field = field;
            this.value = value;
        }

        @Override
        public int compareTo(ObjectFieldValue o) {
            // Sorts by group, then row, then field. For example, a hotel field in group 9 comes
            // before a cost in group 14, and a package service's type entry at -1 precedes its
            // date at 1.
            int compare = objectPriority - o.objectPriority;
            if (compare == 0) {
                compare = objectId - o.objectId;
            }
            if (compare == 0) {
                compare = fieldPriority - o.fieldPriority;
            }
            return compare;
        }
    }

    /**
     * A field's label and its position within its object. For package service fields, the label is
     * a resource key resolved later together with the service type.
     */
    private static class LabelAndPriority {

        public final String label;
        public final int priority;

        public LabelAndPriority(String label, int priority) {
            this.label = label;
            this.priority = priority;
        }
    }

    //
    // Поля только главного заказа
    //

    private final static Map<String, LabelAndPriority> travelerOrderFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("state", new LabelAndPriority("Состояние", 0))
            .put("number", new LabelAndPriority("Номер", 1))
            .put("customer", new LabelAndPriority(getText("label.customer"), 2))
            .put("from_date", new LabelAndPriority(getText("label.orderFromDate"), 3))
            .put("until_date", new LabelAndPriority(getText("label.orderUntilDate"), 4))
            .put("manager", new LabelAndPriority(getText("label.manager"), 5))
            .put("advertising", new LabelAndPriority(getText("label.advertising"), 6))
            .put("countries", new LabelAndPriority(getText("label.countries"), 7))
            .put("comment", new LabelAndPriority(getText("label.comment"), 8))
            .put("cost", new LabelAndPriority(getText("label.orderCost"), 9))
            .put("total_cost", new LabelAndPriority(getText("label.orderTotalCost"), 10))
            .put("curr", new LabelAndPriority(getText("label.orderCurr"), 11))
            .put("discount", new LabelAndPriority(getText("label.orderDiscount"), 12))
            .put("paid", new LabelAndPriority(getText("label.orderPaid"), 13))
            .build();

    /**
     * These labels are resolved once, when the class initializes. Unlike the rest, the order map's
     * first two labels are literal texts rather than resource lookups.
     */
    private final static Map<String, LabelAndPriority> travelerOrderCostFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("description", new LabelAndPriority(getText("label.travelerOrderCostDescription"), 0))
            .put("cost", new LabelAndPriority(getText("label.travelerOrderCost"), 1))
            .put("curr", new LabelAndPriority(getText("label.travelerOrderCostCurr"), 2))
            .put("discount", new LabelAndPriority(getText("label.travelerOrderCostDiscount"), 3))
            .put("total_cost", new LabelAndPriority(getText("label.travelerOrderCostTotalCost"), 4))
            .put("net_cost", new LabelAndPriority(getText("label.travelerOrderCostNetCost"), 5))
            .build();

    //
    // Сервис заказа
    //

    private final static Map<String, LabelAndPriority> travelerOrderServiceFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("supplier", new LabelAndPriority(getText("label.travelerOrderServiceSupplier"), 0))
            .put("description", new LabelAndPriority(getText("label.travelerOrderServiceDescription"), 1))
            .build();

    //
    // Пакет
    //

    private final static Map<String, LabelAndPriority> travelerOrderPackageFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("confirmation_number", new LabelAndPriority(getText("label.confirmationNumber"), 2))
            .put("confirmation_date", new LabelAndPriority(getText("label.confirmationDate"), 3))
            .put("spo_number", new LabelAndPriority(getText("label.spoNumber"), 4))
            .put("prepayment", new LabelAndPriority(getText("label.prepayment"), 5))
            .put("prepayment_curr", new LabelAndPriority(getText("label.prepaymentCurr"), 6))
            .put("prepayment_date", new LabelAndPriority(getText("label.prepaymentDate"), 7))
            .put("payment_date", new LabelAndPriority(getText("label.paymentDate"), 8))
            .build();

    //
    // Дополнительные поля для авиаперелета
    //

    private final static Map<String, LabelAndPriority> travelerOrderPackageFlightFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("class", new LabelAndPriority(getText("label.flightClass"), 5))
            .put("airline", new LabelAndPriority(getText("label.airline"), 6))
            .put("flight_number", new LabelAndPriority(getText("label.flightNumber"), 7))
            .put("departure", new LabelAndPriority(getText("label.departure"), 8))
            .put("arrival", new LabelAndPriority(getText("label.arrival"), 9))
            .build();

    //
    // Дополнительные поля для отеля
    //

    private final static Map<String, LabelAndPriority> travelerOrderPackageHotelFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("accommodation", new LabelAndPriority(getText("label.accommodation"), 5))
            .put("location", new LabelAndPriority(getText("label.location"), 6))
            .build();

    //
    // Дополнительные поля для визы
    //

    private final static Map<String, LabelAndPriority> travelerOrderPackageVisaFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("delivery_date", new LabelAndPriority(getText("label.deliveryDate"), 5))
            .put("state", new LabelAndPriority(getText("label.visaState"), 6))
            .build();

    //
    // Дополнительные поля для трансфера
    //

    private final static Map<String, LabelAndPriority> travelerOrderPackageTransferFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("type", new LabelAndPriority(getText("label.transferType"), -1))
            .build();

    //
    // Поля, заголовки которых зависят от типа сервиса
    //

    private final static Map<String, LabelAndPriority> travelerOrderPackageServiceFields =
            ImmutableMap.<String, LabelAndPriority>builder()
            .put("type", new LabelAndPriority("label.type", 0))
            .put("date", new LabelAndPriority("label.date", 1))
            .put("nights", new LabelAndPriority("label.nights", 2))
            .put("quantity", new LabelAndPriority("label.quantity", 3))
            .put("name", new LabelAndPriority("label.name", 4))
            .build();
}
