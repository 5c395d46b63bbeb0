/*
 * Runs a changelog comparison for three date fields: customers' national_passport_issue_date, and
 * tourists' passport_issue_date and passport_valid_until. For each table and field pair,
 * correctDate loads the stored dates, reads that field's history from the changelog database and
 * returns the dates to restore. update then writes them in one batch. Nothing is copied between
 * tables, so the three passes do not depend on each other.
 */
package agent.patch;

import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Map;

import patch.Patch;

import util.Log;
import util.sql.SqlUpdate;

/**
 * Restores passport dates from changelog values when the stored date
 * differs from the logged one by at most two days.
 */
public class Patch170209_PassportDates extends Patch {

    /**
     * One row's id, its name, and the value of the field being corrected, either stored or
     * corrected.
     */
    private static class Person {
        public final int id;
        public final String name;
        public final LocalDate date;

        public Person(int id, String name, LocalDate date) {
            this.id = id;
            this.name = name;
            this.date = date;
        }
    }

    public void run() throws SQLException {
        update("customers", "national_passport_issue_date");
        update("tourists", "passport_issue_date");
        update("tourists", "passport_valid_until");
    }

    /**
     * The full set of corrections is built before any row is written.
     */
    private void update(String table, String field) throws SQLException {
        update(table, field, correctDate(table, field));
    }

    private void update(String table, String field, Collection<Person> persons)
            throws SQLException {
        if (persons.isEmpty())
            return;
        // Only the given field is set; no derived columns are touched.
        SqlUpdate upd = new SqlUpdate(table, conn);
        for (Person person : persons) {
            upd.set(field, person.date);
            upd.condition("id", person.id);
            upd.addBatch();
            Log.info("Updating " + field + ": " + person.name
                    + " " + person.date, Patch170209_PassportDates.class);
        }
        upd.update();
    }

    private Collection<Person> correctDate(String table, String field)
            throws SQLException {
        Map<Integer,Person> persons = loadPersons(table, field);

        Conn connection = Conn.createForChangelog();
        // The changelog is queried through its own connection and data schema, not through conn.
        SqlSelect sel = new SqlSelect("changelog_datetime",
                connection, AppCore.changelogManager().getDataSchema());
        sel.select("value");
        sel.select("changelog_object.object_id");
        sel.select("changelog_object.changelog.datetime");
        sel.condition("changelog_object.object.name", table);
        // Entries are filtered to this table and field, then sorted by object id and entry id.
        // This keeps each person's history contiguous for the prevPersonId marker.
        sel.condition("field.name", field);
        sel.orderBy("changelog_object.object_id");
        sel.orderBy("id");

        int prevPersonId = 0;
        Map<Integer,Person> corrected = Maps.newLinkedHashMap();
        while (sel.next()) {
            int personId = sel.getInt("changelog_object.object_id");
            ZonedDateTime receivedDate = sel.getZonedDateTime("value")
                    .orElseGet(ZonedDateTime::now);
            ZonedDateTime dateTime =
                    sel.getZonedDateTime("changelog_object.changelog.datetime")
                            .orElseGet(ZonedDateTime::now);
            String dt = "  (" + DateUtils.formatDatetime(dateTime) + ")";
            if (persons.containsKey(personId)) {
                Person person = persons.get(personId);
                String main = (personId == prevPersonId) ? "* " : "";
                // Adding three hours before taking the date moves late-evening values forward a
                // day: 2015-03-01T23:30 becomes 2015-03-02.
                LocalDate replicaDate = receivedDate.plusHours(3).toLocalDate();
                if (!person.date.isEqual(replicaDate)) {
                    println(main + personId + "  " + person.name
                            + "  " + DateUtils.formatYYYY(person.date)
                            + "     ==> " + DateUtils.formatDatetime(receivedDate)
                            + "  = " + DateUtils.formatYYYY(replicaDate) + dt);
                    // The two-day window decides the outcome. A stored 2015-03-04 against a logged
                    // 2015-03-02 is two days apart and gets replaced, while a three-day gap is
                    // only printed. When a person has several differing entries, the last one read
                    // wins.
                    if (Math.abs(replicaDate.until(
                            person.date, ChronoUnit.DAYS)) <= 2) {
                        Person correctedPerson =
                                new Person(person.id, person.name, replicaDate);
                        corrected.put(person.id, correctedPerson);
                    }
                } else {
                    println(main + personId + "  " + person.name
                            + "  " + DateUtils.formatYYYY(person.date)
                            + ((personId == prevPersonId)
                                    ? " === " + DateUtils.formatDatetime(receivedDate) : "")
                            + dt);
                    // A logged value equal to the stored date withdraws any earlier correction for
                    // that person.
                    if (corrected.containsKey(person.id))
                        corrected.remove(person.id);
                }
            }
            prevPersonId = personId;
        }
        println("\nCorrected\n==============");
        for (Person person : corrected.values())
            println(person.id + " " + person.name + " " + DateUtils.formatYYYY(person.date));
        // The LinkedHashMap keeps corrections in insertion order, so the printed list and the
        // update batch follow changelog order.
        return corrected.values();
    }

    private void println(String s) {
        System.out.println(s);
    }

    private Map<Integer,Person> loadPersons(String table, String field) throws SQLException {
        Map<Integer,Person> persons = Maps.newHashMap();
        SqlSelect sel = new SqlSelect(table, conn);
        sel.select("id");
        sel.select("name");
        sel.select(field);
        sel.notNull(field);
        while (sel.next()) {
            int id = sel.getInt("id");
            String name = sel.getString("name");
            // The query excludes rows where the field is null; today's date is used only if
            // getLocalDate yields nothing.
            LocalDate date = sel.getLocalDate(field).orElseGet(LocalDate::now);
            Person person = new Person(id, name, date);
            persons.put(person.id, person);
        }
        return persons;
    }
}
