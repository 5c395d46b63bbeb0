/*
 * Inclusive day-and-month range checked by month-then-day order.
 */
package common.date;

public class DayMonthInterval {

	// inclusive
	public final DayMonth start;
	public final DayMonth end;

	public DayMonthInterval(DayMonth start, DayMonth end) {
		super();
		this.start = start;
		this.end = end;
	}

	public boolean contains(DayMonth date) {
		// No wrap past year end: a range from 1 December to 31 January contains no date.
		return date.isOrAfter(start) && date.isOrBefore(end);
	}

}
