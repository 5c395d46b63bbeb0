/*
 * Compares, sorts and measures dates by calendar day, checks them against intervals, and parses or
 * stamps timestamps. delta is the core: it counts whole days between two dates through two shared
 * static Calendars. equal, delta0, compare, sort, min and max all build on it, so time of day is
 * ignored and null orders after any date. The interval checks read from and until from Interval,
 * treating null bounds as open, and intersect combines three membership tests.
 */
package util.datetime;

import com.google.common.collect.Lists;

import common.base.date.DateUtils;

import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import util.interval.Interval;

import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.YEAR;

@SuppressWarnings({"UnusedDeclaration"})
public class DateUtil {

	// Shared by every delta call rather than created per call, so their state carries over between
	// calls.
	private static Calendar cal1 = Calendar.getInstance();
	private static Calendar cal2 = Calendar.getInstance();
	public static Calendar cal = Calendar.getInstance();

	// Shared parser for getDateFromString; the pattern includes a time, so date-only strings fail
	// to parse.
	public static final Format canonicalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// Returned by delta when date1 is null and date2 is not, or when both are null; its negation
	// marks date2 null with date1 set.
	public final static int INFINITY = Integer.MAX_VALUE;

	public static final long ONE_HOUR = 3600000L;

	public static final long ONE_DAY = 86400000L;

	public static boolean equal(Date date1, Date date2) {
		return delta(date1, date2) == 0;
	}

	// Treats any null as equal (0) instead of the ±INFINITY that delta returns.
	public static int delta0(Date date1, Date date2) {
	if (date2 == null || date1 == null) {
		return 0;
	} else {
			return delta(date1, date2);
		}
	}

	// Returns the number of calendar days between the dates, negative when date1 is earlier. E.g.
	// for 30.12.2023 and 02.01.2024, cal1 starts on day 364 of 2023 and the loop adds 365 for
	// 2023, so result = 365 + 2 − 364 = 3, and times cmp (−1 here) it gives −3. Two instants on
	// the same day give 0.
	public static int delta(Date date1, Date date2) {
		int result = INFINITY;
		if(date1 != null && date2 != null){
			result = 0;
			// When only date1 is a Timestamp it is copied to a plain Date, so the comparison runs
			// as Date against Date.
			boolean timestampHack = date1 instanceof Timestamp && !(date2 instanceof Timestamp);
			Date d1 = timestampHack ? new Date(date1.getTime()) : date1;
			int cmp = d1.compareTo(date2);
			if(cmp != 0){
				Calendar cal1 = DateUtil.cal1;
				// cal1 always takes the earlier date and cal2 the later, so the count is
				// non-negative until the sign from cmp is applied.
				cal1.setTime(cmp < 0 ? date1 : date2);
				Calendar cal2 = DateUtil.cal2;
				cal2.setTime(cmp < 0 ? date2 : date1);
				int day1 = cal1.get(DAY_OF_YEAR);
				int day2 = cal2.get(DAY_OF_YEAR);
				int year1 = cal1.get(YEAR);
				int year2 = cal2.get(YEAR);
				// Adds the full length of each year from year1 up to year2; getActualMaximum makes
				// leap years count 366.
				for(int i = year1; i < year2; i++) {
					result += cal1.getActualMaximum(DAY_OF_YEAR);
					cal1.add(YEAR, 1);
				}
				result += day2 - day1;
				result *= cmp;
			}
		} else if(date1 != null){
			result = -INFINITY;	// null is greater than anything
		}
		return result;
	}

	public static String formatDateYYYY(Date date) {
		String result = "";
		if(date != null) {
		result = new SimpleDateFormat("dd.MM.yyyy").
				format(date);
		}
		return result;
	}

	// On a ParseException, prints the stack trace and returns null.
	public static Date getDateFromString(String str) {
		Date d = null;

		try {
			d = (Date) canonicalDateFormat.parseObject(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return d;
	}

	// Null or empty input and unparseable text give null.
	public static Date parseDate(String date, String pattern) {
		if ((date == null) || ("".equals(date))) {
			return null;
		} else {
			try {
				return new SimpleDateFormat(pattern).parse(date);
			} catch (ParseException e) {
				return null;
			}
		}
	}

	public static boolean dateBelongsToInterval(Date date, Interval interval) {
		return dateBelongsToInterval(date, interval.getFrom(), interval.getUntil());
	}

	// A null bound is open. Only when both bounds are set is the date passed through
	// DateUtils.midnight before comparing; with a single bound the date is compared as given.
	public static boolean dateBelongsToInterval(Date date, Date from, Date until) {
		boolean result = false;
		if (date == null) {
			result = false;
		} else if (from == null && until == null) {
			result = true;
		} else if (from == null && until != null) {
			if (date.compareTo(until) <= 0) {
				result = true;
			}
		} else if (from != null && until == null) {
			if (date.compareTo(from) >= 0) {
				result = true;
			}
		} else {
			date = DateUtils.midnight(date);
			if (date.compareTo(from) >= 0 && date.compareTo(until) <= 0) {
				result = true;
			}
		}

		return result;
	}

	public static String getCurrentTimestampString() {
		Date date = new Date(System.currentTimeMillis());
		Format formatter = new SimpleDateFormat("yyMMdd_HHmmss");
		return formatter.format(date);
	}

	// returns whether period has length that is in [minDays, maxDays]
	public static boolean periodLengthEntersIntoInterval(Date from, Date until, int minDays, int maxDays) {
		// Treats the millisecond gap as an instant after the epoch and takes its day of year minus
		// one as the day count; e.g. in UTC a gap of exactly 3 days lands on January 4 and gives
		// 3.
		long delta = until.getTime() - from.getTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(delta);
		int days = cal.get(DAY_OF_YEAR) - 1; // number of days
		return days >= minDays && days <= maxDays;
	}

	// Sorts in place by calendar day via delta, with nulls placed after dates; Collections.sort is
	// stable, so dates on the same day keep their order.
	public static void sort(List<Date> date) {
		Collections.sort(date, new Comparator<Date>() {
			public int compare(Date o1, Date o2) {
				return delta(o1, o2);
			}
		});
	}

	public static String getCurrentTimestampStringForFilename() {
		Date date = new Date(System.currentTimeMillis());
		Format formatter = new SimpleDateFormat("yy-MM-dd HHmmss");
		return formatter.format(date);
	}

	// Same as delta, except that two nulls compare equal.
	public static int compare(Date date1, Date date2) {
		if(date1 == null && date2 == null)
			return 0;
		return delta(date1, date2);
	}

	// The intervals overlap when either end of o1 lies in o2 or when o2 starts inside o1; the last
	// test catches o2 lying wholly within o1.
	public static boolean intersect(Interval o1, Interval o2) {
		return dateBelongsToInterval(o1.getFrom(), o2)
			|| dateBelongsToInterval(o1.getUntil(), o2)
			|| dateBelongsToInterval(o2.getFrom(), o1);
	}

	// Prints the end of the decade after 11.12.2008: a day in 11–20 gives the last day of that
	// month, here 31 December 2008.
	public static void main(String args[]) {
		System.out.println(DateValue.getNextDecadeEnding(11, 12, 2008));
	}

	// Takes the month and year from date only, so both ends are expected in one month; e.g. the
	// 11th and the 20th give 11-20 followed by the month name and the year.
	public static String formatDecade(Date date, Date date2) {
		return DateFormat.day(date) + "-" + DateFormat.day(date2) + " " + DateFormat.month(date) + " " + DateFormat.year(date) + " г.";
	}

	public static boolean checkDate(Date date, int yearFrom, int yearTo) {
		if (date == null) return false;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		return year >= yearFrom && year <= yearTo;
	}

	// Returns null for an empty collection; a null element sorts last, so min passes over it while
	// max returns it.
	public static Date min(Collection<Date> values) {
		if(values.isEmpty())
			return null;
		List<Date> list = Lists.newArrayList(values);
		Collections.sort(list, comparator());
		return list.get(0);
	}

	public static Date max(Collection<Date> values) {
		if(values.isEmpty())
			return null;
		List<Date> list = Lists.newArrayList(values);
		Collections.sort(list, comparator());
		return list.get(list.size() - 1);
	}

	private static Comparator<Date> comparator() {
		return new Comparator<Date>() {
			@Override public int compare(Date o1, Date o2) {
				return DateUtil.compare(o1, o2);
			}
		};
	}

	// Counts months from date2 to date1, ignoring days; e.g. date1 in February 2024 and date2 in
	// November 2023 give 12 + (2 − 11) = 3.
	public static int monthDelta(Date date1, Date date2) {
		int m1 = DateValue.m(date2);
		int y1 = DateValue.y(date2);

		int m2 = DateValue.m(date1);
		int y2 = DateValue.y(date1);

		return (y2 - y1) * 12 + (m2 - m1);
	}

}
