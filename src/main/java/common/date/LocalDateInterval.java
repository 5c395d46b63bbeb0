/*
 * Inclusive range of LocalDate bounds with containment checks, printed through
 * DateUtils.formatYYYY.
 */
package common.date;

import common.base.date.DateUtils;

import java.time.LocalDate;

public class LocalDateInterval {

	public final LocalDate start;
	public final LocalDate end;
	
	public LocalDateInterval(LocalDate start, LocalDate end) {
		super();
		this.start = start;
		this.end = end;
	}

	public boolean contains(LocalDateInterval interval) {
		// Both checks are inclusive, so an interval contains itself.
		return start.compareTo(interval.start) <= 0 && end.compareTo(interval.end) >= 0;
	}
	
	public boolean contains(LocalDate date) {
		return start.compareTo(date) <= 0 && end.compareTo(date) >= 0;
	}

	@Override
	public String toString() {
		return DateUtils.formatYYYY(start) + " - " + DateUtils.formatYYYY(end);
	}
	
}
