/*
 * A value type for a calendar date that may be absent: it wraps an Optional LocalDate and gives
 * factories, parsing, arithmetic, formatting and comparison that all treat the absent case without
 * throwing. Every operation on an absent value returns an absent OptDate, an empty string, 0,
 * false or null, so callers can chain calls without checking first. Formatting and conversions to
 * and from java.util.Date go through DateUtils. Equality, hashing and ordering all look only at
 * the wrapped date. In ordering, absent dates sort after present ones.
 */
package common.date;

import common.base.date.DateUtils;
import common.base.util.Match;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class OptDate implements Comparable<OptDate> {

    /**
     * One shared absent instance, returned by noDate and empty. Absent values built through
     * optDate(Optional.empty()) or of(Optional.empty()) are separate objects, but equals still
     * treats them as equal.
     */
    private static final OptDate NO_DATE = new OptDate(Optional.empty());

    private final Optional<LocalDate> date;

    private OptDate(Optional<LocalDate> date) {
        this.date = date;
    }

    /**
     * Optional.of throws NullPointerException on a null date; use optDate(Optional) for values
     * that may be missing.
     */
    public static OptDate optDate(LocalDate date) {
        return new OptDate(Optional.of(date));
    }

    public static OptDate optDate(Optional<LocalDate> date) {
        return new OptDate(date);
    }

    public static OptDate of(Optional<LocalDate> o) {
        return new OptDate(o);
    }

    public static OptDate of(LocalDate date) {
        return new OptDate(Optional.of(date));
    }

    public static OptDate of(java.util.Date date) {
        return DateUtils.toOptDate(date);
    }

    /**
     * Takes the arguments day-first and passes them to LocalDate.of in year, month, day order. An
     * impossible date such as 31 February throws DateTimeException instead of returning an absent
     * value.
     */
    public static OptDate date(int day, int month, int year) {
        return OptDate.of(LocalDate.of(year, month, day));
    }

    public static OptDate noDate() {
        return NO_DATE;
    }

    public static OptDate empty() {
        return NO_DATE;
    }

    public static OptDate parseReversed(String s) {
        return new OptDate(DateUtils.parseReversed(s));
    }

    public static OptDate parse(String s) {
        return new OptDate(DateUtils.parseLocalDate(s));
    }

    /**
     * Accepts only numbers strictly between 19000000 and 21000000, so years 1900 to 2099. For
     * example 20180315 splits into day 15, month 3 and year 2018. The month and day range check
     * rejects obvious garbage. The catch handles dates that pass that check but do not exist, such
     * as 20180231. Every rejected input returns noDate.
     */
    public static OptDate parse(int dateInYYYYMMDD) {
        if (dateInYYYYMMDD > 19000000 && dateInYYYYMMDD < 21000000) {
            int day = dateInYYYYMMDD % 100;
            int month = (dateInYYYYMMDD / 100) % 100;
            int year = dateInYYYYMMDD / 10000;
            if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                try {
                    return OptDate.of(LocalDate.of(year, month, day));
                } catch (DateTimeException e) {
                }
            }
        }
        return noDate();
    }

    public Optional<LocalDate> toLocalDate() {
        return date;
    }

    /**
     * Gives the signed day count from this date to the second, for example 1 March to 4 March
     * gives 3 and the reverse gives -3. If either date is absent it returns 0, which looks the
     * same as a same-day result.
     */
    public int until(OptDate second) {
        if (date.isPresent() && second.date.isPresent()) {
            return (int) date.get().until(second.date.get(), ChronoUnit.DAYS);
        } else {
            return 0;
        }
    }

    public int until(LocalDate nextDate) {
        if (date.isPresent()) {
            return (int) date.get().until(nextDate, ChronoUnit.DAYS);
        } else {
            return 0;
        }
    }

    public boolean isPresent() {
        return date.isPresent();
    }

    public boolean isUndefined() {
        return !isPresent();
    }

    public Match<LocalDate> match() {
        return Match.match(date);
    }

    /**
     * If mapFn returns null, Optional.map turns the result into an absent date.
     */
    public OptDate map(Function<LocalDate, LocalDate> mapFn) {
        if (isPresent()) {
            return new OptDate(date.map(mapFn));
        } else {
            return noDate();
        }
    }

    /**
     * Unwraps the OptDate returned by mapFn, so a function that yields noDate makes the whole
     * result absent.
     */
    public OptDate flatMap(Function<LocalDate, OptDate> mapFn) {
        if (isPresent()) {
            return OptDate.optDate(date.flatMap(d -> mapFn.apply(d).toLocalDate()));
        } else {
            return noDate();
        }
    }

    public <T> Optional<T> mapTo(Function<LocalDate, T> fn) {
        return date.map(fn);
    }

    public LocalDate orNull() {
        return date.orElse(null);
    }

    /**
     * Returns this instance when a date is present, and the other object otherwise, without
     * copying either.
     */
    public OptDate orElse(OptDate other) {
        if (isPresent()) {
            return this;
        } else {
            return other;
        }
    }

    public LocalDate orElse(LocalDate other) {
        return date.orElse(other);
    }

    public LocalDate orElse(Supplier<LocalDate> other) {
        return date.orElseGet(other);
    }

    public OptDate orElseGet(Supplier<OptDate> other) {
        if (isPresent()) {
            return this;
        } else {
            return other.get();
        }
    }

    @Override
    public String toString() {
        // Gives the same text as formatFullYear: DateUtils.formatYYYY, or an empty string when
        // absent.
        return date
                .map(DateUtils::formatYYYY)
                .orElse("");
    }

    public String formatFullYear() {
        return date
                .map(DateUtils::formatYYYY)
                .orElse("");
    }

    public String formatShortYear() {
        return date
                .map(DateUtils::format)
                .orElse("");
    }

    /**
     * @param format dd.MM.yyyy
     */
    public String format(String format) {
        // A new formatter is built on every call. An invalid pattern only throws when a date is
        // present, because the lambda never runs on an absent value.
        return date
                .map(d -> DateTimeFormatter.ofPattern(format).format(d))
                .orElse("");
    }

    public String formatDMMM() {
        return date.map(DateUtils::formatDMMM).orElse("");
    }

    public String formatDMMMY() {
        return date.map(DateUtils::formatDMMMY).orElse("");
    }

    public String formatDDMM() {
        return date.map(DateUtils::formatDDMM).orElse("");
    }

    public String formatDD() {
        return date.map(DateUtils::formatDD).orElse("");
    }

    public OptDate add(int dayCount) {
        return map(d -> d.plusDays(dayCount));
    }

    public OptDate addMonths(int monthCount) {
        return map(d -> d.plusMonths(monthCount));
    }

    /**
     * Does the same as add with a negated count, and keeps an absent value absent.
     */
    public OptDate subtract(int dayCount) {
        if (isPresent()) {
            return optDate(date.map(d -> d.minus(dayCount, ChronoUnit.DAYS)));
        } else {
            return noDate();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof OptDate)) return false;
        OptDate od = (OptDate) o;
        // Two values are equal when both dates are present and equal, or when both are absent.
        return isPresent() && od.isPresent() && date.get().equals(od.date.get()) ||
                !isPresent() && !od.isPresent();
    }

    @Override
    public int hashCode() {
        // Absent values hash to 0, which matches equals because every absent value is equal to
        // every other.
        return date.map(d -> d.hashCode()).orElse(0);
    }

    /**
     * day, month and year return 0 for an absent date, which no real date field uses.
     */
    public int day() {
        return date.map(d -> d.getDayOfMonth()).orElse(0);
    }

    public int month() {
        return date.map(d -> d.getMonthValue()).orElse(0);
    }

    public int year() {
        return date.map(d -> d.getYear()).orElse(0);
    }

    public java.util.Date toJavaDate() {
        return date.map(DateUtils::toJavaDate).orElse(null);
    }

    public java.sql.Date toSqlDate() {
        // Converts through midnight at the start of the day in the system default time zone, so
        // the millisecond value depends on the JVM zone.
        return date.map(d -> new java.sql.Date(epochMillis(d))).orElse(null);
    }

    /**
     * Uses only its argument and never the wrapped date.
     */
    public long epochMillis(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public boolean is(LocalDate date) {
        // Returns false when this value is absent. Otherwise it compares with isEqual.
        return this.date.isPresent() && this.date.get().isEqual(date);
    }

    public void ifPresent(Consumer<LocalDate> dateConsumer) {
        date.ifPresent(dateConsumer);
    }

    @Override
    public int compareTo(OptDate that) {
        // Present dates sort before absent ones, so sorting ascending puts undated entries last.
        // Two absent values compare as 0.
        if (isPresent() && that.isPresent()) {
            return date.get().compareTo(that.date.get());
        }
        if (isPresent() && !that.isPresent()) {
            return -1;
        }
        if (!isPresent() && that.isPresent()) {
            return 1;
        }
        return 0;
    }

    public boolean equalsTo(OptDate other) {
        // Unlike equals, this returns false when both values are absent.
        return other.toLocalDate().isPresent() &&
                is(other.toLocalDate().get());
    }

    public LocalDate orToday() {
        // LocalDate.now is only called when the date is absent.
        return date.orElseGet(LocalDate::now);
    }

    public boolean isAbsent() {
        return !isPresent();
    }

    /**
     * Uses the system clock in the default zone. yesterday and tomorrow build on this value.
     */
    public static OptDate today() {
        return OptDate.of(LocalDate.now());
    }

    public static OptDate yesterday() {
        return today().subtract(1);
    }

    public static OptDate tomorrow() {
        return today().add(1);
    }

    public boolean isWeekend() {
        return date.map(d -> {
            DayOfWeek day = d.getDayOfWeek();
            return day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
        }).orElse(false);
    }

    public boolean isMonday() {
        return date.map(d -> d.getDayOfWeek() == DayOfWeek.MONDAY).orElse(false);
    }

    public boolean isEmpty() {
        return !isPresent();
    }

    /**
     * An absent argument is ignored in favour of the present one. When both are present the later
     * date wins, and equal dates give b's date, which has the same value.
     */
    public static OptDate max(OptDate a, OptDate b) {
        if (a.isUndefined() && b.isUndefined()) return noDate();
        if (a.isPresent() && b.isUndefined()) return a;
        if (a.isUndefined() && b.isPresent()) return b;
        return a.flatMap(da -> b.map(db -> da.isAfter(db) ? da : db));
    }

    /**
     * Returns false if either date is absent, so isBefore and isAfter can both be false for a pair
     * of values without them being equal.
     */
    public boolean isBefore(OptDate otherDate) {
        if (isPresent() && otherDate.isPresent()) {
            return date.flatMap(d -> otherDate.date.map(d::isBefore)).orElse(false);
        } else {
            return false;
        }
    }

    public boolean isAfter(OptDate otherDate) {
        if (isPresent() && otherDate.isPresent()) {
            return date.flatMap(d -> otherDate.date.map(d::isAfter)).orElse(false);
        } else {
            return false;
        }
    }
}
