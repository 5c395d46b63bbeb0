/*
 * Corrects date_of_birth first on customers, then on tourists, by comparing each stored date with
 * the date_of_birth values recorded in the changelog database. correctedDob loads the current
 * dates, walks the changelog entries and collects replacements, printing each comparison to
 * standard output. update then writes the replacements in one batch together with a recomputed
 * next_birthday. Because of Java's argument evaluation order, the tourists pass loads its dates
 * only after the customers pass has already copied corrected dates onto tourists linked to those
 * customers.
 */
package agent.patch;

import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import customer.report.model.Birthday;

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
 * Restores dates of birth from changelog values when the stored date
 * differs from the logged one by at most two days.
 */
public class Patch161103_Dob extends Patch {

    /**
     * Snapshot of one row: its id, its name and a date of birth, which is either the stored one or
     * the corrected one.
     */
    private static class Person {
        public final int id;
        public final String name;
        public final LocalDate dob;

        public Person(int id, String name, LocalDate dob) {
            this.id = id;
            this.name = name;
            this.dob = dob;
        }
    }

    public void run() throws SQLException {
        update("customers", correctedDob("customers"));
        update("tourists", correctedDob("tourists"));
    }

    private void update(String table, Collection<Person> persons)
            throws SQLException {
        if (persons.isEmpty())
            return;
        SqlUpdate upd = new SqlUpdate(table, conn);
        for (Person person : persons) {
            upd.set("date_of_birth", person.dob);
            upd.set("next_birthday", Birthday.nextBirthday(person.dob));
            upd.condition("id", person.id);
            upd.addBatch();
            Log.info("Updating dob " + person.name + " "
                    + person.dob, Patch161103_Dob.class);
        }
        upd.update();
        // A corrected customer date is also copied to every tourist whose customer reference
        // points to that customer, with its next birthday recomputed.
        if ("customers".equals(table)) {
            SqlUpdate tourUpd = new SqlUpdate("tourists", conn);
            for (Person person : persons) {
                tourUpd.set("date_of_birth", person.dob);
                tourUpd.set("next_birthday", Birthday.nextBirthday(person.dob));
                tourUpd.condition("customer", person.id);
                tourUpd.addBatch();
            }
            tourUpd.update();
        }
    }

    private Collection<Person> correctedDob(String table) throws SQLException {
        Map<Integer,Person> persons = loadPersons(table);

        // Changelog entries are read through a separate connection and schema, not through the
        // patch's own conn.
        Conn connection = Conn.createForChangelog();
        SqlSelect sel = new SqlSelect("changelog_datetime",
                connection, AppCore.changelogManager().getDataSchema());
        sel.select("value");
        sel.select("changelog_object.object_id");
        sel.select("changelog_object.changelog.datetime");
        sel.condition("changelog_object.object.name", table);
        sel.condition("field.name", "date_of_birth");
        // Ordering by object id, then entry id, keeps each person's entries together. The
        // prevPersonId check relies on this to mark repeated entries with "* ".
        sel.orderBy("changelog_object.object_id");
        sel.orderBy("id");

        int prevPersonId = 0;
        Map<Integer,Person> corrected = Maps.newLinkedHashMap();
        while (sel.next()) {
            int personId = sel.getInt("changelog_object.object_id");
            // A missing value falls back to the current time.
            ZonedDateTime receivedDob = sel.getZonedDateTime("value")
                    .orElseGet(ZonedDateTime::now);
            ZonedDateTime dateTime =
                    sel.getZonedDateTime("changelog_object.changelog.datetime")
                            .orElseGet(ZonedDateTime::now);
            String dt = "  (" + DateUtils.formatDatetime(dateTime) + ")";
            if (persons.containsKey(personId)) {
                Person person = persons.get(personId);
                String main = (personId == prevPersonId) ? "* " : "";
                // The logged value is shifted by three hours before its date is taken, so an entry
                // at 21:00 or later lands on the next day: 1990-05-11T22:00 gives 1990-05-12.
                LocalDate replicaDob = receivedDob.plusHours(3).toLocalDate();
                if (!person.dob.isEqual(replicaDob)) {
                    println(main + personId + "  " + person.name
                            + "  " + DateUtils.formatYYYY(person.dob)
                            + "     ==> " + DateUtils.formatDatetime(receivedDob)
                            + "  = " + DateUtils.formatYYYY(replicaDob) + dt);
                    // Only near misses are corrected. A stored 1990-05-12 against a logged
                    // 1990-05-11 is one day apart and gets replaced, while a nine-day gap is only
                    // printed. A later entry for the same person overwrites an earlier correction.
                    if (Math.abs(replicaDob.until(
                            person.dob, ChronoUnit.DAYS)) <= 2) {
                        Person correctedPerson =
                                new Person(person.id, person.name, replicaDob);
                        corrected.put(person.id, correctedPerson);
                    }
                } else {
                    println(main + personId + "  " + person.name
                            + "  " + DateUtils.formatYYYY(person.dob)
                            + ((personId == prevPersonId)
                                    ? " === " + DateUtils.formatDatetime(receivedDob) : "")
                            + dt);
                    // An entry that matches the stored date cancels any correction collected for
                    // this person so far. A later entry that differs can add one again.
                    if (corrected.containsKey(person.id))
                        corrected.remove(person.id);
                }
            }
            prevPersonId = personId;
        }
        println("\nCorrected\n==============");
        for (Person person : corrected.values())
            println(person.id + " " + person.name + " " + DateUtils.formatYYYY(person.dob));
        return corrected.values();
    }

    private void println(String s) {
        System.out.println(s);
    }

    private Map<Integer,Person> loadPersons(String table) throws SQLException {
        Map<Integer,Person> persons = Maps.newHashMap();
        SqlSelect sel = new SqlSelect(table, conn);
        sel.select("id");
        sel.select("name");
        sel.select("date_of_birth");
        sel.notNull("date_of_birth");
        while (sel.next()) {
            int id = sel.getInt("id");
            String name = sel.getString("name");
            // The query already excludes null dates; today's date is used only if getLocalDate
            // yields nothing.
            LocalDate dob = sel.getLocalDate("date_of_birth").orElse(LocalDate.now());
            Person person = new Person(id, name, dob);
            persons.put(person.id, person);
        }
        return persons;
    }
}
