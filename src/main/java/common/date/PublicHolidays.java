/*
 * Tells whether a date falls in a public holiday or a weekend for a given country, and returns the
 * enclosing interval. At class initialisation the PublicHolidayDates entries are indexed by
 * country code and then by year. A lookup first checks the holiday intervals of the matching
 * country and year, then the Saturday and Sunday weekend. Saturdays listed as working days give no
 * weekend in that case. Countries or years with no table fall back to the plain weekend rule.
 */
package common.date;

import com.google.common.collect.Maps;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PublicHolidays {

    public final String countryCode;
    public final int year;
    private final List<DayMonthInterval> holidays;
    private final List<DayMonth> workingSaturdays;

    /**
     * Built once from PublicHolidayDates. A later entry with the same country and year replaces an
     * earlier one.
     */
    private static final Map<String, Map<Integer, PublicHolidays>> HOLIDAYS = create();

    /**
     * For example RUS on 2018-05-01 falls inside the 29.04 to 09.05 interval and returns
     * 2018-04-29 to 2018-05-09. A weekday outside all intervals returns empty.
     */
    public static Optional<LocalDateInterval> getEnclosingHolidayOrWeekend(LocalDate date, String country) {
        Optional<PublicHolidays> holidays = getPublicHolidays(date, country);
        if (holidays.isPresent()) {
            PublicHolidays publicHolidays = holidays.get();
            Optional<LocalDateInterval> holiday = publicHolidays.getHoliday(date);
            if (holiday.isPresent()) {
                return holiday;
            }
            return publicHolidays.getEnclosingWeekendExcludingWorkingSaturdays(date);
        }
        return getEnclosingWeekend(date);
    }

    private Optional<LocalDateInterval> getEnclosingWeekendExcludingWorkingSaturdays(LocalDate date) {
        // The lookup goes through List.contains, so it depends on DayMonth equality. A working
        // Saturday returns empty even though it is a weekend day.
        if (isSaturday(date) && workingSaturdays.contains(dm(date))) {
            return Optional.empty();
        }
        return getEnclosingWeekend(date);
    }

    private static Map<String, Map<Integer, PublicHolidays>> create() {
        Map<String, Map<Integer, PublicHolidays>> result = Maps.newHashMap();
        for (PublicHolidays hols : PublicHolidayDates.publicHolidays()) {
            final Map<Integer, PublicHolidays> byCountries;
            if (!result.containsKey(hols.countryCode)) {
                byCountries = Maps.newHashMap();
                result.put(hols.countryCode, byCountries);
            } else {
                byCountries = result.get(hols.countryCode);
            }
            byCountries.put(hols.year, hols);
        }
        return result;
    }

    public PublicHolidays(String countryCode, int year, List<DayMonthInterval> holidays, List<DayMonth> workingSaturdays) {
        this.countryCode = countryCode;
        this.year = year;
        this.holidays = holidays;
        this.workingSaturdays = workingSaturdays;
    }

    private static Optional<LocalDateInterval> getEnclosingWeekend(LocalDate date) {
        // A Saturday pairs with the next day and a Sunday with the previous day, so both days of a
        // weekend give the same two-day interval.
        if (isSaturday(date)) {
            return Optional.of(new LocalDateInterval(date, date.plusDays(1)));
        } else if (isSunday(date)) {
            return Optional.of(new LocalDateInterval(date.minusDays(1), date));
        } else {
            return Optional.empty();
        }
    }

    private static boolean isSaturday(LocalDate date) {
        return date.getDayOfWeek() == DayOfWeek.SATURDAY;
    }

    private static boolean isSunday(LocalDate date) {
        return date.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    private Optional<LocalDateInterval> getHoliday(LocalDate date) {
        Optional<LocalDateInterval> result = Optional.empty();
        DayMonth dayMonth = dm(date);
        // Uses the first interval in list order that contains the day and month.
        for (DayMonthInterval dmi : holidays) {
            if (dmi.contains(dayMonth)) {
                result = Optional.of(toLocalDateInterval(dmi));
                break;
            }
        }
        return result;
    }

    private LocalDateInterval toLocalDateInterval(DayMonthInterval dmi) {
        return new LocalDateInterval(toLocalDate(dmi.start), toLocalDate(dmi.end));
    }

    private LocalDate toLocalDate(DayMonth dayMonth) {
        // Uses this table's year for both ends, so an interval only maps to real dates within that
        // one year.
        return LocalDate.of(year, dayMonth.month, dayMonth.day);
    }

    private static DayMonth dm(LocalDate d) {
        return new DayMonth(d.getDayOfMonth(), d.getMonthValue());
    }

    private static Optional<PublicHolidays> getPublicHolidays(LocalDate date, String country) {
        if (HOLIDAYS.containsKey(country)) {
            Map<Integer, PublicHolidays> map = HOLIDAYS.get(country);
            int year = date.getYear();
            if (map.containsKey(year)) {
                return Optional.of(map.get(year));
            }
        }
        return Optional.empty();
    }

}
