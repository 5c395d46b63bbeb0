/*
 * Reads calendar values from dates in the default time zone and computes decade boundaries, where
 * each month splits into days 1–10, 11–20 and 21 to month end. It provides day, month (1–12) and
 * year accessors, today's fields and ten-day decade limits. The decade helpers take day, month and
 * year numbers and build results through DateUtils.date; their Date overloads first split the date
 * with d, m and y. It also shifts dates by working days, skipping Saturdays and Sundays.
 */
package util.datetime;

import common.base.date.DateUtils;

import java.util.Calendar;
import java.util.Date;

import util.Util;

import static common.base.date.DateUtils.date;
import static java.util.Calendar.APRIL;
import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.FEBRUARY;
import static java.util.Calendar.JUNE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.NOVEMBER;
import static java.util.Calendar.SEPTEMBER;
import static java.util.Calendar.YEAR;

public class DateValue {

	/**
	 * Null stands for an open-ended bound.
	 */
	public static final Date INFINITY = null;

	/**
	 * Computed once from today's date when the class loads, so it stays fixed however long the
	 * process runs.
	 */
	public static final Date QUARTER_EARLIER = DateUtils.shift(DateUtils.javaToday(), -(31 + 30 + 29) );

	public static Date prevDay(Date date) {
		return DateUtils.shift(date, -1);
	}

	public static int getCurrentDay() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public static int getCurrentMonth() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.MONTH) + 1;
	}

	public static int getCurrentYear() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}

	public static int d(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(DAY_OF_MONTH);
	}

	public static int m(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(MONTH) + 1;
	}

	public static int y(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(YEAR);
	}

	/**
	 * Steps back one month from today, wrapping January to December of the previous year; the
	 * result is always the 1st.
	 */
	public static Date getLastMonthBeginning() {
		int lastMonth = getCurrentMonth();
		int tmpyear = getCurrentYear();
		lastMonth--;
		if (lastMonth == 0) {
			lastMonth = 12;
			tmpyear--;
		}
		return date(1, lastMonth, tmpyear);
	}

	public static Date getLastDecadeBeginning() {
	   return getPriorDecadeBeginning(getCurrentDay(), getCurrentMonth(), getCurrentYear());
	}

	// returns first day of the decade before
	public static Date getPriorDecadeBeginning(int day, int month, int year) {
		int resultDay;
		if (day >= 1 && day <= 10) {
			resultDay = 21;
			month--;
			if (month == 0) {
				month = 12;
				year--;
			}
		} else if (day >= 11 && day <= 20) {
			resultDay = 1;
		} else {
			resultDay = 11;
		}
		return date(resultDay, month, year);
	}

	// returns last day of the next decade
	public static Date getNextDecadeEnding(Date date) {
		return getNextDecadeEnding(d(date), m(date), y(date));
	}

	/**
	 * Days 1–10 end at the 20th, days 11–20 at the month end, and days 21 onward at the 10th of
	 * the next month, wrapping December into January of year + 1.
	 */
	public static Date getNextDecadeEnding(int day, int month, int year) {
		int resultDay;
		if (day >= 1 && day <= 10) {
			resultDay = 20;
		} else if (day >= 11 && day <= 20) {
			// Finds the month end by stepping back one day from the 1st of the next month; e.g.
			// December 2008 steps back from 1 January 2009 to 31.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date(1, month == 12 ? 1 : month + 1, month == 12 ? year + 1 : year));
			cal.add(DAY_OF_MONTH, -1);
			resultDay = cal.get(DAY_OF_MONTH);
		} else {
			resultDay = 10;
			if (month == 12) {
				month = 1;
				year++;
			} else {
				month++;
			}
		}
		return date(resultDay, month, year);
	}

	public static Date getPriorDecadeBeginning(Date date) {
		return getPriorDecadeBeginning(d(date), m(date), y(date));
	}

	/**
	 * Keeps today's time of day and moves the day to the last day of the current month.
	 */
	public static Date getMonthEnd() {
		Calendar cal = Calendar.getInstance();
		cal.set(DAY_OF_MONTH, cal.getActualMaximum(DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * Expects the first day of a decade: the 1st gives the 10th, the 11th gives the 20th, and any
	 * other day gives the month end.
	 */
	public static Date getDecadeEnd(Date date) {
		if (date == null) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (cal.get(DAY_OF_MONTH) == 1) {
			cal.set(DAY_OF_MONTH, 10);
		} else if (cal.get(DAY_OF_MONTH) == 11) {
			cal.set(DAY_OF_MONTH, 20);
		} else if (cal.get(MONTH) == FEBRUARY) {
			// February's end varies, so the date moves forward 8 days. From the 21st that lands on
			// 1 March in a common year and is stepped back to the 28th; in a leap year it lands on
			// the 29th.
			cal.add(DATE, 8);
			if (cal.get(DATE) == 1) {
				cal.add(DATE, -1);
			}
		} else if (Util.in(cal.get(MONTH), APRIL, JUNE, SEPTEMBER, NOVEMBER)) {
			cal.set(DAY_OF_MONTH, 30);
		} else {
			cal.set(DAY_OF_MONTH, 31);
		}
		return cal.getTime();
	}

	/**
	 * E.g. May gives (5 − 1) / 3 + 1 = 2.
	 */
	public static int quarter(Date date) {
		return (m(date) - 1) / 3 + 1;
	}

	// WARNING: only positive shift is implemented
	// actual date will not be on Saturday or Sunday
	public static Date getShiftedWorkingDate(Date tmp, int shift) {
		if (shift == 0) return tmp;
		Calendar cal = Calendar.getInstance();
		cal.setTime(tmp);
		//calculate weekday (Monday is 1, Sunday is 7)
		int dateNumber = cal.get(DAY_OF_WEEK);
		// Maps Calendar's Sunday = 1 … Saturday = 7 onto Monday = 1 … Sunday = 7.
		dateNumber = (dateNumber == 1) ? 7 : dateNumber - 1;

		// Each five working days become one week, and the remainder skips a weekend when it runs
		// past Friday. E.g. Thursday (4) with shift 3: rest = 3, and 4 + 3 ≥ 6 so rest = 5,
		// landing on Tuesday. From Saturday one extra day is added; from Sunday none, since the
		// next day is already Monday.
		int rest = shift % 5;
		if (dateNumber <=5 && dateNumber + rest >= 6) {
			rest += 2;
		} else if (dateNumber == 6) {
			rest++;
		}
		cal.add(DATE, 7 * (shift / 5) + rest);
		return cal.getTime();
	}

	/**
	 * Returns 1, 2 or 3 for days 1–10, 11–20 and 21 onward.
	 */
	public static int getDecadeNumber(Date date) {
	   int day = d(date);
	   if (day >= 1 && day <= 10) return 1;
	   if (day >= 11 && day <= 20) return 2;
	   return 3;
	}

}
