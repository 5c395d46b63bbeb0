/*
 * Replays changelog entries recorded since a given moment back into the live tables. The public
 * entry points choose the moment and a table filter, and the private restore walks each logged
 * table. For each table it loads field values from seven typed changelog tables and the change
 * entries ordered by row id, then by time. Each row's entries are folded into one Obj that holds
 * the newest value per field and a change kind. That kind comes from the row's last entry and the
 * table's current maximum id. The rows are then inserted, updated or deleted, or only printed in
 * debug mode.
 */
package core;

import changelog.ChangelogType;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import common.base.Money;
import common.base.StreamUtils;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import util.sql.SqlUpdate;

public class RestoreFromChangelog {
    /**
     * Set by debug(). Each flushed row is then printed and executeRestoringCommands writes
     * nothing, which makes the run a dry run.
     */
    private boolean debug;

    /**
     * Takes the input_datetime of the traveler_order row with the highest id as the start moment
     * and restores the given tables, or all tables when objs is empty. If that datetime is absent,
     * the moment is now, which leaves an almost empty window.
     */
    public void restoreSinceLastOrder(Set<String> objs, Conn conn) throws SQLException {
        int orderId = getMaxId("traveler_order", conn);
        ZonedDateTime time = getLastOrderDatetime(orderId, conn);
        System.out.println("Moment: " + time);
        restore(objs, Collections.emptySet(), conn, time);
    }

    public void restore(Set<String> objs, Conn conn) throws SQLException {
        // A fixed early moment makes the window cover practically the whole changelog.
        ZonedDateTime moment = ZonedDateTime.of(2010, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
        restore(objs, Collections.emptySet(), conn, moment);
    }

    /**
     * An empty include set means all tables, so only the names in filter are skipped.
     */
    public void restoreExcluding(Set<String> filter, Conn conn, ZonedDateTime moment) throws SQLException {
        restore(Collections.emptySet(), filter, conn, moment);
    }

    private void restore(
            Set<String> include, Set<String> exclude, Conn conn, ZonedDateTime moment
    ) throws SQLException {
        // Changelog tables are read through their own connection; the live tables are read and
        // written through conn.
        Conn changelogConn = Conn.createForChangelog();

        Map<Integer, String> objects = loadObjects(changelogConn);
        Map<Integer, String> fieldMap = loadFields(changelogConn);
        // Maximum ids are read before any table is restored. getChange compares each row id
        // against them to tell a new row from an existing one.
        Map<String, Integer> maxIds = loadMaxIds(objects, conn);

        for (Entry<Integer, String> map : objects.entrySet()) {
            String table = map.getValue();
            int objectId = map.getKey();
            int maxId = maxIds.getOrDefault(table, 0);
            // An empty include set admits every table. Exclude is checked afterwards, so a name in
            // both sets is skipped.
            if (!include.isEmpty() && !include.contains(table)) {
                continue;
            }
            if (exclude.contains(table)) {
                continue;
            }
            restore(table, objectId, fieldMap, maxId, moment, conn, changelogConn);
        }
    }

    /**
     * Runs one MAX(id) query per logged table and keys the result by table name.
     */
    private Map<String, Integer> loadMaxIds(Map<Integer, String> objects, Conn conn) throws SQLException {
        Map<String, Integer> maxIds = Maps.newHashMap();
        for (String table : objects.values()) {
            maxIds.put(table, getMaxId(table, conn));
        }
        return maxIds;
    }

    private int getMaxId(String table, Conn conn) throws SQLException {
        // Aggregates MAX over id; the result is read back under the column name id.
        SqlSelect q = new SqlSelect(table, conn);
        q.select(Aggregate.MAX, "id");
        return q.getInt("id");
    }

    private Map<Integer, String> loadFields(Conn conn) throws SQLException {
        SqlSelect q = new SqlSelect("fields", conn, changelogDataSchema());
        q.select("id");
        q.select("name");
        return q.getIntToString();
    }

    /**
     * Keeps only names that don't match the LIKE pattern view_% and that have a DataSchema entry
     * with an id field, since restoring writes rows by id. The linked map keeps query order, which
     * is the order in which tables are restored.
     */
    private Map<Integer, String> loadObjects(Conn conn) throws SQLException {
        SqlSelect q = new SqlSelect("objects", conn, changelogDataSchema());
        q.select("id");
        q.select("name");
        q.condition("[name] not like 'view_%'");

        Map<Integer, String> objects = Maps.newLinkedHashMap();
        while (q.next()) {
            int id = q.getInt("id");
            String name = q.getString("name");

            ObjectSchema schema = DataSchema.get(name);
            if (schema != null && schema.hasField("id")) {
                objects.put(id, name);
            }
        }
        return objects;
    }

    private DataSchema changelogDataSchema() {
        return AppCore.changelogManager().getDataSchema();
    }

    /**
     * Builds a grid of changelog entry id by field id to value for every logged int of object type
     * o. The other load methods build the same shape from their own typed table, and restore later
     * reads one grid row per entry.
     */
    private Table<Integer, Integer, Integer> loadInts(int o, Conn conn) throws SQLException {
        Table<Integer, Integer, Integer> map = HashBasedTable.create();
        SqlSelect q = new SqlSelect("changelog_int", conn, changelogDataSchema());
        q.select("changelog_object");
        q.select("field");
        q.select("value");
        q.condition("changelog_object.object", o);
        while (q.next()) {
            map.put(q.getInt("changelog_object"), q.getInt("field"), q.getInt("value"));
        }
        return map;
    }

    private Table<Integer, Integer, Money> loadCurrencies(int o, Conn conn) throws SQLException {
        Table<Integer, Integer, Money> map = HashBasedTable.create();
        SqlSelect q = new SqlSelect("changelog_currency", conn, changelogDataSchema());
        q.select("changelog_object");
        q.select("field");
        q.select("value");
        q.condition("changelog_object.object", o);
        while (q.next()) {
            map.put(q.getInt("changelog_object"), q.getInt("field"), q.getMoney("value"));
        }
        return map;
    }

    private Table<Integer, Integer, String> loadStrings(int o, Conn conn) throws SQLException {
        Table<Integer, Integer, String> map = HashBasedTable.create();
        SqlSelect q = new SqlSelect("changelog_string", conn, changelogDataSchema());
        q.select("changelog_object");
        q.select("field");
        q.select("value");
        q.condition("changelog_object.object", o);
        while (q.next()) {
            String value = q.getString("value");
            // When the value begins with one of two fixed label phrases, every occurrence of that
            // phrase is removed from it, not only the leading one.
            if (value.startsWith("Название гостиницы")) {
                value = value.replace("Название гостиницы", "");
            } else if (value.startsWith("Размещение, тип номера")) {
                value = value.replace("Размещение, тип номера", "");
            }

            map.put(q.getInt("changelog_object"), q.getInt("field"), value);
        }
        return map;
    }

    private Table<Integer, Integer, String> loadTexts(int o, Conn conn) throws SQLException {
        Table<Integer, Integer, String> map = HashBasedTable.create();
        SqlSelect q = new SqlSelect("changelog_text", conn, changelogDataSchema());
        q.select("changelog_object");
        q.select("field");
        q.select("value");
        q.condition("changelog_object.object", o);
        while (q.next()) {
            map.put(q.getInt("changelog_object"), q.getInt("field"), q.getString("value"));
        }
        return map;
    }

    private Table<Integer, Integer, ZonedDateTime> loadDates(int o, Conn conn) throws SQLException {
        Table<Integer, Integer, ZonedDateTime> map = HashBasedTable.create();
        SqlSelect q = new SqlSelect("changelog_datetime", conn, changelogDataSchema());
        q.select("changelog_object");
        q.select("field");
        q.select("value");
        q.condition("changelog_object.object", o);
        // Null values are filtered out in the query, so the orElseThrow below only guards the
        // conversion.
        q.notNull("value");
        while (q.next()) {
            map.put(
                    q.getInt("changelog_object"), q.getInt("field"),
                    q.getZonedDateTime("value").orElseThrow(() -> new IllegalStateException("Null datetime"))
            );
        }
        return map;
    }

    private Table<Integer, Integer, Integer> loadRefs(int o, Conn conn) throws SQLException {
        Table<Integer, Integer, Integer> map = HashBasedTable.create();
        SqlSelect q = new SqlSelect("changelog_reference", conn, changelogDataSchema());
        q.select("changelog_object");
        q.select("field");
        q.select("value");
        q.condition("changelog_object.object", o);
        while (q.next()) {
            map.put(q.getInt("changelog_object"), q.getInt("field"), q.getInt("value"));
        }
        return map;
    }

    private Table<Integer, Integer, Boolean> loadBooleans(int o, Conn conn) throws SQLException {
        Table<Integer, Integer, Boolean> map = HashBasedTable.create();
        SqlSelect q = new SqlSelect("changelog_boolean", conn, changelogDataSchema());
        q.select("changelog_object");
        q.select("field");
        q.select("value");
        q.condition("changelog_object.object", o);
        while (q.next()) {
            map.put(q.getInt("changelog_object"), q.getInt("field"), q.getBoolean("value"));
        }
        return map;
    }

    private ZonedDateTime getLastOrderDatetime(int orderId, Conn conn) throws SQLException {
        SqlSelect q = new SqlSelect("traveler_order", conn);
        q.select("input_datetime");
        q.condition("id", orderId);
        // If there is no row or the datetime is null, the current time is used instead.
        return q.getZonedDateTime("input_datetime")
                .orElseGet(ZonedDateTime::now);
    }

    public void debug() {
        this.debug = true;
    }

    /**
     * One changelog entry: its own id, which keys the value grids, the id of the changed row, the
     * entry kind and the time it was logged.
     */
    private static class CObj {
        public final int changelogObjectId;
        public final int objectId;
        public final ChangelogType type;
        public final ZonedDateTime datetime;

        public CObj(int changelogObjectId, int objectId, ChangelogType type, ZonedDateTime datetime) {
            this.changelogObjectId = changelogObjectId;
            this.objectId = objectId;
            this.type = type;
            this.datetime = datetime;
        }
    }

    /**
     * The net result for one row: the newest value per field name for each value type, plus the
     * change to apply.
     */
    private static class Obj {
        public final int id;
        public final String table;
        public final Change change;

        public final Map<String, Integer> ints;
        public final Map<String, Money> currencies;
        public final Map<String, String> strings;
        public final Map<String, String> texts;
        public final Map<String, ZonedDateTime> dates;
        public final Map<String, Integer> refs;
        public final Map<String, Boolean> booleans;

        public Obj(int id, String table, Change change,
                   Map<String, Integer> ints,
                   Map<String, Money> currencies,
                   Map<String, String> strings,
                   Map<String, String> texts,
                   Map<String, ZonedDateTime> dates,
                   Map<String, Integer> refs,
                   Map<String, Boolean> booleans
        ) {
            this.id = id;
            this.table = table;
            this.change = change;

            this.ints = ints;
            this.currencies = currencies;
            this.strings = strings;
            this.texts = texts;
            this.dates = dates;
            this.refs = refs;
            this.booleans = booleans;
        }

        public boolean notEmpty() {
            return !isEmpty();
        }

        /**
         * A Delete row counts as non-empty even with no values, so deletions always pass the
         * notEmpty filter. Insert and Update rows with no field values are dropped.
         */
        private boolean isEmpty() {
            return change != Change.Delete
                    && ints.isEmpty()
                    && currencies.isEmpty()
                    && strings.isEmpty()
                    && texts.isEmpty()
                    && dates.isEmpty()
                    && refs.isEmpty()
                    && booleans.isEmpty();
        }

        public void print() {
            System.out.println(id + "  " + table + "  " + change);
            print(strings);
            print(dates);
            print(currencies);
            print(ints);
            print(refs);
            print(booleans);
            print(texts);
        }

        private <T> void print(Map<String, T> values) {
            for (Entry<String, T> entry : values.entrySet()) {
                System.out.println("   " + entry.getKey() + ": " + entry.getValue().toString());
            }
        }
    }

    private enum Change {
        Insert,
        Update,
        Delete
    }

    /**
     * The window runs from moment up to the current time. Ordering by object_id, then datetime,
     * keeps each row's entries together and in time order. restore depends on both: it flushes a
     * row when the id changes, and later values overwrite earlier ones.
     */
    private List<CObj> loadObjectChanges(
            int object, ZonedDateTime moment, Conn conn
    ) throws SQLException {
        Timestamp moment1 = new Timestamp(moment.toInstant().toEpochMilli());
        Timestamp moment2 = new Timestamp(ZonedDateTime.now().toInstant().toEpochMilli());

        SqlSelect q = new SqlSelect("changelog_objects", conn, changelogDataSchema());
        q.select("id");
        q.select("object_id");
        q.select("type");
        q.select("changelog.datetime");
        q.orderBy("object_id");
        q.orderBy("changelog.datetime");
        q.condition("object", object);
        q.conditionTimestamp("changelog.datetime", moment1, moment2);

        // ChangelogType.get maps the stored integer to the entry kind. A null datetime aborts the
        // load with IllegalArgumentException.
        return q.fetch(rs -> new CObj(
                rs.getInt("id"),
                rs.getInt("object_id"),
                ChangelogType.get(rs.getInt("type")),
                rs.getZonedDateTime("changelog.datetime")
                        .orElseThrow(() -> new IllegalArgumentException("Null datetime"))
        ));
    }

    /**
     * Takes immutable copies of objectId's row from each accumulation grid, then clears every grid
     * so the next row starts empty. The grids are cleared at each flush, so they only ever hold
     * this one row, and clearing them whole loses nothing.
     */
    private Obj flush(
            int objectId, String table, Change change,
            Table<Integer, String, Integer> ints,
            Table<Integer, String, Money> currencies,
            Table<Integer, String, String> strings,
            Table<Integer, String, String> texts,
            Table<Integer, String, ZonedDateTime> dates,
            Table<Integer, String, Integer> refs,
            Table<Integer, String, Boolean> booleans
    ) {
        Map<String, Integer> i = ImmutableMap.copyOf(ints.row(objectId));
        Map<String, Money> c = ImmutableMap.copyOf(currencies.row(objectId));
        Map<String, String> s = ImmutableMap.copyOf(strings.row(objectId));
        Map<String, String> t = ImmutableMap.copyOf(texts.row(objectId));
        Map<String, ZonedDateTime> d = ImmutableMap.copyOf(dates.row(objectId));
        Map<String, Integer> r = ImmutableMap.copyOf(refs.row(objectId));
        Map<String, Boolean> b = ImmutableMap.copyOf(booleans.row(objectId));

        ints.clear();
        currencies.clear();
        strings.clear();
        texts.clear();
        dates.clear();
        refs.clear();
        booleans.clear();

        Obj obj = new Obj(objectId, table, change, i, c, s, t, d, r, b);
        if (debug) {
            obj.print();
        }
        return obj;
    }

    /**
     * Copies each value of changelog entry fromObject into toObject's row, turning field ids into
     * names through fieldMap. put replaces an existing value, so when several entries touch one
     * field, the last one processed wins. summary_data is never restored. Guava tables reject null
     * keys, so a field id missing from fieldMap throws.
     */
    private <T> void putFieldValues(
            int fromObject, int toObject, Table<Integer, Integer, T> source, Table<Integer, String, T> target, Map<Integer, String> fieldMap
    ) {
        Map<Integer, T> map = source.row(fromObject);
        for (Entry<Integer, T> entry : map.entrySet()) {
            int fieldId = entry.getKey();
            T value = entry.getValue();
            String field = fieldMap.get(fieldId);
            if ("summary_data".equals(field)) {
                continue;
            }
            target.put(toObject, field, value);
        }
    }

    /**
     * Worked out per entry; restore keeps the last result for each row. With maxId 100: a REMOVE
     * entry gives Delete whatever the id. Row 105 with any other type gives Insert, since the live
     * table holds no id that high. Row 42 gives Update.
     */
    private Change getChange(CObj cObj, int maxId) {
        Change change;
        if (cObj.type == ChangelogType.REMOVE) {
            change = Change.Delete;
        } else if (cObj.objectId > maxId) {
            change = Change.Insert;
        } else {
            change = Change.Update;
        }
        return change;
    }

    private void restore(
            String table, int object,
            Map<Integer, String> fieldMap, int maxId, ZonedDateTime moment,
            Conn conn, Conn changelogConn
    ) throws SQLException {
        // The live table's schema supplies the table name and the date field types used when
        // writing.
        ObjectSchema schema = DataSchema.get(table);

        // Every logged value for this table is loaded up front, keyed by entry id, before the
        // entries themselves are read.
        Table<Integer, Integer, Integer> ints = loadInts(object, changelogConn);
        Table<Integer, Integer, Money> currencies = loadCurrencies(object, changelogConn);
        Table<Integer, Integer, String> strings = loadStrings(object, changelogConn);
        Table<Integer, Integer, String> texts = loadTexts(object, changelogConn);
        Table<Integer, Integer, ZonedDateTime> dates = loadDates(object, changelogConn);
        Table<Integer, Integer, Integer> refs = loadRefs(object, changelogConn);
        Table<Integer, Integer, Boolean> booleans = loadBooleans(object, changelogConn);

        Table<Integer, String, Integer> i = HashBasedTable.create();
        Table<Integer, String, Money> c = HashBasedTable.create();
        Table<Integer, String, String> s = HashBasedTable.create();
        Table<Integer, String, String> t = HashBasedTable.create();
        Table<Integer, String, ZonedDateTime> d = HashBasedTable.create();
        Table<Integer, String, Integer> r = HashBasedTable.create();
        Table<Integer, String, Boolean> b = HashBasedTable.create();

        List<CObj> cObjs = loadObjectChanges(object, moment, changelogConn);
        List<Obj> objs = Lists.newArrayList();

        // 0 marks that no row has been seen yet, so this loop assumes row ids are nonzero.
        int prevObjectId = 0;
        Map<Integer, Change> changes = Maps.newHashMap();

        for (CObj cObj : cObjs) {
            // A new row id means the previous row's entries are complete, so that row is flushed
            // before any values mix. For example, entries for rows 7, 7, 9 merge both row-7
            // entries with the later one winning per field, and row 7 is flushed when 9 arrives.
            if (prevObjectId != 0 && cObj.objectId != prevObjectId) {
                objs.add(flush(prevObjectId, table, changes.get(prevObjectId), i, c, s, t, d, r, b));
            }
            // Overwritten on every entry, so a row's last entry decides its change.
            changes.put(cObj.objectId, getChange(cObj, maxId));

            putFieldValues(cObj.changelogObjectId, cObj.objectId, ints, i, fieldMap);
            putFieldValues(cObj.changelogObjectId, cObj.objectId, currencies, c, fieldMap);
            putFieldValues(cObj.changelogObjectId, cObj.objectId, strings, s, fieldMap);
            putFieldValues(cObj.changelogObjectId, cObj.objectId, texts, t, fieldMap);
            putFieldValues(cObj.changelogObjectId, cObj.objectId, dates, d, fieldMap);
            putFieldValues(cObj.changelogObjectId, cObj.objectId, refs, r, fieldMap);
            putFieldValues(cObj.changelogObjectId, cObj.objectId, booleans, b, fieldMap);

            prevObjectId = cObj.objectId;
        }

        // The last row is never followed by a different id, so it is flushed after the loop.
        if (prevObjectId != 0) {
            objs.add(flush(prevObjectId, table, changes.get(prevObjectId), i, c, s, t, d, r, b));
        }

        // Rows that carry no restorable field values and are not deletions are dropped here.
        executeRestoringCommands(schema, StreamUtils.filter(objs, Obj::notEmpty), conn);
    }

    private void executeRestoringCommands(
            ObjectSchema schema, List<Obj> objs, Conn conn
    ) throws SQLException {
        if (!debug) {
            // Inserts run first, then updates, then deletes. Each row has one change kind, so it
            // lands in exactly one of the three lists.
            insert(schema, StreamUtils.filter(objs, obj -> obj.change == Change.Insert), conn);
            update(schema, StreamUtils.filter(objs, obj -> obj.change == Change.Update), conn);
            delete(schema, StreamUtils.filter(objs, obj -> obj.change == Change.Delete), conn);
        }
    }

    /**
     * Values are set by type. For date values, the schema's field type decides whether the full
     * date-time or only its local date is written.
     */
    private void setFieldValues(Obj obj, ObjectSchema schema, SqlUpdate u) {
        for (Entry<String, String> entry : obj.strings.entrySet()) {
            u.set(entry.getKey(), entry.getValue());
        }
        for (Entry<String, Integer> entry : obj.ints.entrySet()) {
            u.set(entry.getKey(), entry.getValue().intValue());
        }
        for (Entry<String, Money> entry : obj.currencies.entrySet()) {
            u.set(entry.getKey(), entry.getValue());
        }
        for (Entry<String, Integer> entry : obj.refs.entrySet()) {
            u.set(entry.getKey(), entry.getValue().intValue());
        }
        for (Entry<String, Boolean> entry : obj.booleans.entrySet()) {
            u.set(entry.getKey(), entry.getValue().booleanValue());
        }
        for (Entry<String, ZonedDateTime> entry : obj.dates.entrySet()) {
            String field = entry.getKey();
            ZonedDateTime value = entry.getValue();

            if (schema.getField(field).getType() == FieldType.DATETIME) {
                u.set(field, value);
            } else {
                u.set(field, value.toLocalDate());
            }
        }
        for (Entry<String, String> entry : obj.texts.entrySet()) {
            u.set(entry.getKey(), entry.getValue());
        }
    }

    private void insert(
            ObjectSchema schema, List<Obj> inserting, Conn conn
    ) throws SQLException {
        if (inserting.isEmpty()) {
            return;
        }

        for (Obj obj : inserting) {
            SqlUpdate u = new SqlUpdate(schema.getName(), conn).disableChangelog();
            // The row is written under the same id it had in the changelog.
            u.set("id", obj.id);
            setFieldValues(obj, schema, u);
            u.insert();
        }
    }

    private void update(
            ObjectSchema schema, List<Obj> updating, Conn conn
    ) throws SQLException {
        if (updating.isEmpty()) {
            return;
        }

        for (Obj obj : updating) {
            SqlUpdate u = new SqlUpdate(schema.getName(), conn).disableChangelog();
            setFieldValues(obj, schema, u);
            // Only fields present in the Obj are set, so every other column keeps its live value.
            u.whereId(obj.id);
            u.update();
        }
    }

    private void delete(ObjectSchema schema, List<Obj> deleting, Conn conn) throws SQLException {
        if (deleting.isEmpty()) {
            return;
        }

        // One statement object collects an id per row through addBatch and is executed once by
        // delete().
        SqlUpdate u = new SqlUpdate(schema.getName(), conn).disableChangelog();
        for (Obj obj : deleting) {
            u.whereId(obj.id);
            u.addBatch();
        }
        u.delete();
    }
}
