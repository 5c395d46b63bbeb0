/*
 * Holds one customer row of the birthday report, together with the date helpers that compute the
 * upcoming birthday and the per-period tallies shown with the report. The nextBirthday overloads
 * lead to the LocalDate version, which measures against the system clock's current date, so its
 * result changes as days pass. Rows are immutable: mailedRecently and withCost return modified
 * copies, and comparator orders rows by upcoming date, then by name.
 */
package customer.report.model;

import agent.order.Sex;

import com.google.common.collect.ComparisonChain;

import common.date.Date;
import common.date.OptDate;

import core.model.User;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class Birthday {

    /**
     * A null dob gives an empty Optional rather than a date.
     */
    public static Optional<LocalDate> nextBirthday(Date dob) {
        if (dob == null)
            return Optional.empty();
        return Optional.of(nextBirthday(dob.toLocalDate()));
    }

    public static OptDate nextBirthday(OptDate dob) {
        // Applies the birthday calculation to the wrapped value through OptDate.map.
        return dob.map(Birthday::nextBirthday);
    }

    /**
     * Moves the birth date into the current year and, if that day has already passed, into the
     * next year. A birthday falling today returns today, because isBefore is false for equal
     * dates. A February 29 birth date in a non-leap year is clamped to February 28 by withYear.
     */
    public static LocalDate nextBirthday(LocalDate dob) {
        final LocalDate today = LocalDate.now();
        LocalDate result = dob.withYear(today.getYear());
        if (result.isBefore(today))
            result = result.plusYears(1);
        return result;
    }

    public enum Query {
        Today, Tomorrow, ThisWeek, NextWeek
    }

    public static final class Counts {
        public final int today;
        public final int tomorrow;
        public final int thisWeek;
        public final int nextWeek;

        public Counts(int today, int tomorrow, int thisWeek, int nextWeek) {
            this.today = today;
            this.tomorrow = tomorrow;
            this.thisWeek = thisWeek;
            this.nextWeek = nextWeek;
        }

        /**
         * Adds the tallies field by field, so counts gathered from several sources can be merged
         * into one.
         */
        public Counts plus(Counts other) {
            return new Counts(today + other.today, tomorrow + other.tomorrow, thisWeek + other.thisWeek,
                    nextWeek + other.nextWeek);
        }

        /**
         * Sums only the thisWeek and nextWeek tallies; today and tomorrow are not added in.
         */
        public int total() {
            return thisWeek + nextWeek;
        }
    }

    public static final class Data {
        public final Counts counts;
        public final List<Birthday> rows;

        public Data(Counts counts, List<Birthday> rows) {
            this.counts = counts;
            this.rows = rows;
        }
    }

    public final int id;
    public final String name;
    public final LocalDate dob;
    public final LocalDate nextBirthday;
    public final int age;
    public final Sex sex;
    public final String phone;
    public final String email;
    public final User manager;
    public final boolean isTourist;
    public final LastOrder lastOrder;
    public final boolean mailedRecently;

    public Birthday(int id, String name, LocalDate dob, LocalDate nextBirthday, int age, Sex sex,
                    String phone, String email, User manager, boolean isTourist, LastOrder lastOrder, boolean mailedRecently) {
        this.id = id;
        this.name = name;
        this.dob = dob;
        this.nextBirthday = nextBirthday;
        this.age = age;
        this.sex = sex;
        this.phone = phone;
        this.email = email;
        this.manager = manager;
        this.isTourist = isTourist;
        this.lastOrder = lastOrder;
        this.mailedRecently = mailedRecently;
    }

    /**
     * Earlier upcoming birthdays sort first, and rows with the same date fall back to name order.
     */
    public static Comparator<Birthday> comparator() {
        return (a, b) ->
            ComparisonChain.start()
                .compare(a.nextBirthday, b.nextBirthday)
                .compare(a.name, b.name)
                .result();
    }

    public Birthday mailedRecently() {
        return new Birthday(id, name, dob, nextBirthday, age, sex, phone, email, manager, isTourist, lastOrder, true);
    }

    public Birthday withCost(int cost) {
        // lastOrder must be non-null here, since its withCost is called to build the copy.
        return new Birthday(id, name, dob, nextBirthday, age, sex, phone, email, manager, isTourist, lastOrder.withCost(cost), mailedRecently);
    }
}
