/*
 * Describes a span of whole months within a year, from startMonth to endMonth, using Calendar's
 * zero-based months. It turns that span into a concrete first and last day for any given year. The
 * constant arrays list the two half-years, the four quarters and the twelve months in calendar
 * order, which is the order their check boxes are added in.
 */
package beans.dateintervalselector;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class YearPart {

	private String name;
	private int startMonth;
	private int endMonth;

	YearPart(int startMonth, int endMon, String name) {
		this.startMonth = startMonth;
		this.endMonth = endMon;
		this.name = name;
	}

	public String toString() {
		return name;
	}

	static final YearPart[] HALF_YEARS = 
		{new YearPart(0, 5, "1-е полугодие"), 
		 new YearPart(6, 11, "2-е полугодие")};

	static final YearPart[] QUARTERS = 
		{new YearPart(0, 2, "1-й квартал"),
		 new YearPart(3, 5, "2-й квартал"), 
		 new YearPart(6, 8, "3-й квартал"),
		 new YearPart(9, 11, "4-й квартал")};

	static final YearPart[] MONTHS = 
		{new YearPart(0, 0, "Январь"), 
		 new YearPart(1, 1, "Февраль"), 
		 new YearPart(2, 2, "Март"),
		 new YearPart(3, 3, "Апрель"), 
		 new YearPart(4, 4, "Май"), 
		 new YearPart(5, 5, "Июнь"),
		 new YearPart(6, 6, "Июль"), 
		 new YearPart(7, 7, "Август"),
		 new YearPart(8, 8, "Сентябрь"), 
		 new YearPart(9, 9, "Октябрь"),
		 new YearPart(10, 10, "Ноябрь"), 
		 new YearPart(11, 11, "Декабрь")};

	public Date getFirstDay(int year) {
		return new GregorianCalendar(year, startMonth, 1).getTime();
	}

	/**
	 * Example: the second half-year ends in month 11, so the calendar starts on December 1 and the
	 * roll gives December 31 of the same year.
	 */
	public Date getLastDay(int year) {
		GregorianCalendar calendar = new GregorianCalendar(year, endMonth, 1);
		// rolling back from the 1st wraps to the last day of the same month
		calendar.roll(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}

}
