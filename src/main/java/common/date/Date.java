/*
 * Represents a calendar day with no time or zone by wrapping a date4j DateTime, with one mutable
 * field that caches the day number. Factories build it from day, month and year, from
 * java.util.Date, from java.time values and from strings, and it converts back to java.util.Date,
 * LocalDate and several text layouts. Day arithmetic, compareTo and subtraction all go through the
 * modified Julian day number. add turns that number into a Julian day number and converts it back
 * to a calendar day with integer arithmetic. Weekday checks support shifting and counting that
 * skip Saturdays and Sundays.
 */
package common.date;

import com.google.common.base.Preconditions;

import common.base.date.DateUtils;
import common.base.util.Option;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Date implements Comparable<Date> {
	/**
	 * Offset between a Julian day number and a modified Julian day number; add uses it to convert
	 * the cached day number.
	 */
	private static int EPOCH_MODIFIED_JD = 2400000;
	private final DateTime date;
	/**
	 * Lazily cached modified Julian day number; 0 means not yet computed, so the day whose number
	 * is 0 is simply recomputed on every call.
	 */
	private int dayNumber;

	/**
	 * Shared instance for 1 January 1970; it equals any Date built for that day.
	 */
	public static Date UNDEFINED = Date.of(1, 1, 1970);

	public static Date of(int day, int month, int year) {
		return new Date(day, month, year);
	}

	/**
	 * Reads the fields in the default time zone and applies the same bounds as the int overload.
	 */
	public static boolean checkRange(java.util.Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return checkRange(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
	}

	public static boolean checkRange(int day, int month, int year) {
		// Day is checked against 1–31 whatever the month, so 31 February passes; years are limited
		// to 1900–2200.
		return day >= 1 && day <= 31 && month >= 1 && month <= 12 && year >= 1900 && year <= 2200;
	}

	public static Date create(DateTime date) {
		return new Date(date);
	}

	/**
	 * Converts a {@link java.util.Date} to a {@link Date}.
	 */
	public static Date of(java.util.Date date) {
		// Out-of-range dates fail here with an IllegalArgumentException, which the string parsers
		// catch and turn into an empty result.
		Preconditions.checkArgument(checkRange(date), date == null ? "Null date!" : date.toString());
		// Calendar.getInstance uses the default time zone, so the day taken is the one the instant
		// falls on locally.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		return new Date(day, month, year);
	}

	/**
	 * Gets today {@link Date}.
	 */
	public static Date today() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		return new Date(day, month, year);
	}

	/**
	 * Gets tomorrow {@link Date}.
	 */
	public static Date tomorrow() {
		return today().add(1);
	}

	/**
	 * Gets yesterday {@link Date}.
	 */
	public static Date yesterday() {
		return today().subtract(1);
	}

	/**
	 * On a Friday, returns the Friday a week earlier; on any other day, walks back one to six days
	 * to the most recent Friday.
	 */
	public static Date lastFriday() {
		
		Date today = today();
		if (today.isFriday()) {
			return today.subtract(7);
		}

		for (int i = 1; i < 7; i++) {
			Date date = today.subtract(i);
			if (date.isFriday()) {
				return date;
			}
		}
		
		return today;
	}

	/**
	 * Constructs a new object
	 *
	 * @param day
	 *            day of month
	 * @param month
	 *            month
	 * @param year
	 *            year
	 */
	private Date(int day, int month, int year) {
		date = DateTime.forDateOnly(year, month, day);
	}

	private Date(DateTime date) {
		super();
		this.date = date;
	}

	/** Converts to {@link java.util.Date}. */
	public java.util.Date getDate() {
		// clear() zeroes the time fields, so the result is local midnight of this day in the
		// default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(date.getYear(), date.getMonth() - 1, date.getDay());
		return calendar.getTime();
	}

	/** Возвращает дату в формате yyyy-MM-dd */
	@Override
	public String toString() {
		if (date == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%04d", date.getYear()));
		sb.append("-");
		sb.append(String.format("%02d", date.getMonth()));
		sb.append("-");
		sb.append(String.format("%02d", date.getDay()));
		return sb.toString();
	}

	@Override
	public int hashCode() {
		return date == null ? 0 : date.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof Date && date.equals(((Date) obj).date);
	}

	/**
	 * Returns the number of days between this date and the date given.
	 */
	public int subtract(Date date) {
		if (date == null) {
			throw new IllegalArgumentException("Date must not be null");
		}
		// Difference of modified Julian day numbers, so 3 March minus 1 March is 2 and the reverse
		// is -2.
		return getDayNumber() - date.getDayNumber();
	}
	
	public Date subtract(int n) {
		return add(-n);
	}

	/**
	 * Adds a number of days to this date and return the result, rolling the year if necessary.
	 */
	public Date add(int daysToAdd) {

		// Zero days returns this same instance.
		if (daysToAdd == 0) {
			return this;
		}

		// Julian day number of this date
		final int jan0Jd = getDayNumber() + 1 + EPOCH_MODIFIED_JD;
		// Adding 1 and the offset turns the modified number into the Julian day number at noon: 1
		// January 1970 has modified number 40587 and Julian day 2440588, so adding one day gives
		// 2440589, which converts back to 2 January 1970.
		int jd = jan0Jd + daysToAdd;
		DateTime dateTime = fromJulianDayNumberAtNoon(jd);
		return new Date(dateTime.getDay(), dateTime.getMonth(), dateTime.getYear());
	}

	/**
	 * Converts a Julian day number to a Gregorian day using only int arithmetic with truncating
	 * division; the steps count whole 400-year cycles of 146097 days and 4-year cycles of 1461
	 * days, and p carries one into the year when the month wraps past December.
	 */
	static DateTime fromJulianDayNumberAtNoon(int julianDayNumber) {
		int j = julianDayNumber + 68569;
		int f = 4 * j / 146097;
		int k = (j - (146097 * f + 3) / 4);
		int i = 4000 * (k + 1) / 1461001;
		int l = k - 1461 * i / 4 + 31;
		int m = 80 * l / 2447;
		int n = l - 2447 * m / 80;
		int p = m / 11;
		int month = m + 2 - 12 * p;
		int year = 100 * (f - 49) + i + p;
		int day = n;
		return DateTime.forDateOnly(year, month, day);
	}

	private int getDayNumber() {
		if (dayNumber == 0) {
			dayNumber = date.getModifiedJulianDayNumber();
		}
		return dayNumber;
	}

	public String format(String format) {
		return date.format(format);
	}

	public String format(String format, Locale locale) {
		return date.format(format, locale);
	}
	
	public String format() {
		// date4j pattern tokens; for example, DD.MM.YY gives 05.03.15.
		return date.format("DD.MM.YY");
	}
	
	public String formatNoYear() {
		return date.format("DD.MM");
	}

	public String formatYYYY() {
		return date.format("DD.MM.YYYY");
	}
	
	public String formatSQL() {
		// Same layout as toString, for example 2015-03-05.
		return date.format("YYYY-MM-DD");
	}
	
	public static Date parseStandardReversed(String formatDate) {
		// The string goes straight to DateTime, without the 1900–2200 check that
		// of(java.util.Date) applies.
		DateTime dateTime = new DateTime(formatDate);
		return Date.create(dateTime);
	}

	public static Optional<Date> parseReversed(String formatDate) {
		try {
			// SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year
			// instead of failing; of then range-checks the result.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			java.util.Date date = format.parse(formatDate);
			return Optional.of(of(date));
		}
		catch (IllegalArgumentException e) {
			return Optional.empty();
		}
		catch (ParseException e) {
			return Optional.empty();
		}
	}
	
	public boolean soonerThan(Date anotherDate) {
		return date.compareTo(anotherDate.date) < 0;
	}

	public boolean soonerOrEqual(Date anotherDate) {
		return soonerThan(anotherDate) || equals(anotherDate);
	}

	public boolean laterThan(Date anotherDate) {
		return date.compareTo(anotherDate.date) > 0;
	}

	public boolean laterOrEqual(Date anotherDate) {
		return laterThan(anotherDate) || equals(anotherDate);
	}
	
	/**
	 * Moves one day at a time and counts only the weekdays it lands on, so the start day never
	 * counts: Friday shifted by 1 gives Monday, and Monday shifted by -1 gives Friday.
	 */
	public Date shiftExcludingWeekends(int countOfDays) {
		
		Date result = this;
		
		if (countOfDays != 0) {

			int sign = countOfDays > 0 ? +1 : -1;

			int counter = 0;
			int inc = Math.abs(countOfDays);
			while (counter < inc) {
				result = result.add(sign);
				
				if (!result.isWeekend()) {
					++counter;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Starts from the plain day difference and moves it one step toward zero for each Saturday or
	 * Sunday in the span. For example, Monday minus the previous Friday starts at 3, and the
	 * Sunday and Saturday bring it to 1. The result is negative when this is the earlier date.
	 */
	public int minusExcludingWeekends(Date date) {

		int margin = subtract(date);

		if (margin != 0) {

			// walks back from the later date down to the earlier one, both included
			Date start = margin > 0 ? this : date;
			Date end = margin > 0 ? date : this;
			
			int step = margin > 0 ? -1 : 1;
			Date time = start;
			
			// The loop also stops once margin reaches 0, so the count never crosses zero.
			while (time.date.gteq(end.date) && margin != 0) {
				if (time.isWeekend()) {
					margin += step;
				}
				// Always steps back one day, which fits both cases because start is the later
				// date.
				time = new Date(time.date.minusDays(1));
			}
		}
		
		return margin;
	}

	public boolean isWeekend() {
		// Week days run from 1 for Sunday to 7 for Saturday, the same numbering isMonday (2) and
		// isFriday (6) use.
		int weekDay = date.getWeekDay();
		return weekDay == 7 || weekDay == 1;
	}

	public int day() {
		return date.getDay();
	}

	public int month() {
		return date.getMonth();
	}

	public int year() {
		return date.getYear();
	}

	public Weekday weekday() {
		return Weekday.convertFromCalendar(date.getWeekDay());
	}

	public boolean isMonday() {
		return date.getWeekDay().intValue() == 2;
	}
	
	public boolean isFriday() {
		return date.getWeekDay().intValue() == 6;
	}
	
	public boolean isSaturday() {
		return date.getWeekDay().intValue() == 7;
	}

	@Override
	public int compareTo(Date other) {
		// Orders by day number; the sign of the result gives the order and its size gives the gap
		// in days.
		return getDayNumber() - other.getDayNumber();
	}

	public static Date min(Collection<Date> dates) {
		// An empty collection fails with IllegalArgumentException.
		Preconditions.checkArgument(dates.size() > 0);

		Date min = dates.iterator().next();
		Date candidate;
		// The update part runs after each body, so every element, the first included, is compared
		// once; on ties the element already held is kept.
		for (Iterator<Date> iterator = dates.iterator(); iterator.hasNext(); min = candidate.compareTo(min) < 0 ? candidate : min) {
			candidate = iterator.next();
		}

		return min;
	}
	
	public static Date max(Collection<Date> dates) {
		Preconditions.checkArgument(dates.size() > 0);

		Date max = dates.iterator().next();
		Date candidate;
		// Same walk as min, with the comparison reversed.
		for (Iterator<Date> iterator = dates.iterator(); iterator.hasNext(); max = candidate.compareTo(max) > 0 ? candidate : max) {
			candidate = iterator.next();
		}

		return max;
	}

	/**
	 * Returns date with added {@code yearsCount} years. Days after the 28th are counted
	 * on from the 28th of the resulting month.
	 */
	public Date addYears(int yearsCount) {
		int day = day();
		if (day <= 28) {
			return new Date(day, month(), year() + yearsCount);
		}

		// Days 29–31 are rebuilt from the 28th so that a missing day rolls forward: 29 February
		// 2020 plus one year is 28 February 2021 plus 1, which is 1 March 2021, while 31 January
		// stays 31 January.
		return new Date(28, month(), year() + yearsCount).add(day - 28);
	}

	public static Option<Date> parse(String dateStr, String format) {
		try {
			// The format follows SimpleDateFormat syntax; unparsable text and dates outside
			// checkRange both give undef.
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			java.util.Date date = formatter.parse(dateStr);
			return Option.of(of(date));
		}
		catch (IllegalArgumentException e) {
			return Option.undef();
		}
		catch (ParseException e) {
			return Option.undef();
		}
	}
	
	/**
	 * Expects the pattern to capture day, month and year as digits in groups 1, 2 and 3; only the
	 * first match is used, and a non-numeric group makes Integer.parseInt throw.
	 */
	public static Option<Date> parse(String text, Pattern pattern) {
		Option<Date> result = Option.undef();
		
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			String d = matcher.group(1);
			String m = matcher.group(2);
			String y = matcher.group(3);
			
			int i_day = Integer.parseInt(d);
			int i_month = Integer.parseInt(m);
			int i_year = Integer.parseInt(y);
			
			// Years below 20 map to 20xx and other years below 1900 to 19xx: 15 becomes 2015 and
			// 85 becomes 1985.
			if(i_year < 1900) {
				if (i_year < 20) i_year += 2000;
				else i_year += 1900;
			}

			
			// A date that fails the range check leaves the result undefined instead of throwing.
			if (Date.checkRange(i_day, i_month, i_year)) {
				result = Option.opt(Date.of(i_day, i_month, i_year));
			}
		}

		return result;
	}
	
	public static boolean equal(Date date1, Date date2) {
		// Two nulls are equal and a single null is not; otherwise two dates are equal when their
		// day numbers match.
		return (date1 == null && date2 == null) || (date1 != null && date2 != null && date1.compareTo(date2) == 0);
	}

	public LocalDate toLocalDate() {
		return LocalDate.of(year(), month(), day());
	}

	public boolean isToday() {
		// Compares with today as seen in the default time zone.
		return this.equals(today());
	}

	public String formatDMMM() {
		return DateUtils.formatDMMM(day(), month());
	}

	public static Date of(ZonedDateTime dateTime) {
		// Takes the day in the ZonedDateTime's own zone, without converting to the default zone.
		return new Date(dateTime.getDayOfMonth(), dateTime.getMonthValue(), dateTime.getYear());
	}

	public static Date of(LocalDate date) {
		return new Date(date.getDayOfMonth(), date.getMonthValue(), date.getYear());
	}
}
