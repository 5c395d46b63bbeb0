/*
 * Inclusive range of Date values in which from is never later than until, plus a shared EMPTY
 * instance. EMPTY is built by the private constructor with from set to today and until to
 * yesterday, which the public constructor would reject, and isEmpty tests by equality with it.
 * days() backs iteration, and the counting, intersection, tail and formatting methods all work
 * from the two bounds.
 */
package common.date;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Not zone-defined. Stands for an interval that can be represented as a closed list of dates.
 */
public final class EnclosedInterval implements Iterable<Date> {

	public final Date from;
	public final Date until;

	/**
	 * Its bounds are fixed when the class loads; because the public constructor rejects from later
	 * than until, no other interval can equal it.
	 */
	public static final EnclosedInterval EMPTY = new EnclosedInterval();

	private EnclosedInterval() {
		from = Date.today();
		until = Date.yesterday();
	}

	public static EnclosedInterval create(java.util.Date from, java.util.Date until) {
		return new EnclosedInterval(Date.of(from), Date.of(until));
	}

	public static EnclosedInterval create(Date from, Date until) {
		return new EnclosedInterval(from, until);
	}

	public EnclosedInterval(Date from, Date until) {
		// Dates are not null and 'from' date not later
		// than 'until'.
		if (from == null || until == null) {
			throw new IllegalArgumentException("Dates must be not null");
		}
		if (from.laterThan(until)) {
			throw new IllegalArgumentException("Wrong interval: 'from'= " + from + " later than 'until' = " + until);
		}
		this.from = from;
		this.until = until;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof EnclosedInterval)) {
			return false;
		}
		EnclosedInterval other = (EnclosedInterval) obj;
		return from.equals(other.from) && until.equals(other.until);
	}

	@Override
	public int hashCode() {
		return this == EMPTY ? 0 : (17 * from.hashCode() + 23) * 19 + until.hashCode();
	}

	@Override
	public String toString() {
		return this == EMPTY ? "EMPTY" : from.format() + " – " + until.format();
	}

	public List<Date> days() {
		// Inclusive count: from 1 March until 3 March gives 3 dates.
		int count = until.subtract(from) + 1;
		List<Date> days = Lists.newArrayListWithCapacity(count);
		for (int i = 0; i < count; i++) {
			days.add(from.add(i));
		}
		return ImmutableList.copyOf(days);
	}

	public EnclosedInterval intersect(EnclosedInterval another) {
		// If intervals do not intersect
		if (from.laterThan(another.until) || until.soonerThan(another.from)) {
			return EMPTY;
		}
		// Takes the later start and the earlier end: 1–10 intersected with 5–20 gives 5–10.
		Date left = from.laterThan(another.from) ? from : another.from;
		Date right = until.soonerThan(another.until) ? until : another.until;
		return new EnclosedInterval(left, right);
	}

	/**
	 * Количество дне-ночей, включая начальный и конечный день
	 */
	public int dayCount() {
		// From 1 March until 3 March gives 3.
		return until.subtract(from) + 1;
	}
	
	/**
	 * Количество ночей
	 */
	public int nightCount() {
		// From 1 March until 3 March gives 2; a single-day interval gives 0.
		return until.subtract(from);
	}

	/**
	 * Checks if the date is inside the interval, including its boundary.
	 */
	public boolean contains(Date date) {
		return date.compareTo(from) >= 0 && date.compareTo(until) <= 0;
	}

	@Override
	public Iterator<Date> iterator() {
		return days().iterator();
	}

	/**
	 * Builds min to max only when the span in days equals size minus 1: 1, 2 and 3 March give 1–3
	 * March, while 1 and 3 March give EMPTY.
	 */
	public static EnclosedInterval from(Collection<Date> dates) {
		if (dates.isEmpty()) {
			return EMPTY;
		}

		Date min = Date.min(dates);
		Date max = Date.max(dates);

		return max.subtract(min) == dates.size() - 1 ? new EnclosedInterval(min, max) : EMPTY;
	}

	public boolean notEmpty() {
		return !isEmpty();
	}

	public boolean isEmpty() {
		return this.equals(EMPTY);
	}

	public EnclosedInterval appendOneDay() {
		return new EnclosedInterval(from, until.add(1));
	}

	public String formatShortNoYear() {
		return formatShort(true);
	}
	
	public String formatShort() {
		return formatShort(true);
	}

	/**
	 * Формат интервала, с годом только если withYear == true
	 * 
	 * @param withYear
	 */
	private String formatShort(boolean withYear) {
		// A single day prints one date, for example 05.03.15.
		if (isEmpty()) {
			return "";
		}
		
		if (nightCount() == 0) {
			return from.format(getDateFormat(withYear));
		}

		// Same month and year prints the start as day only, for example 05 – 07.03.15.
		if (from.month() == until.month() && from.year() == until.year()) {
			return from.format("DD")  + " – " + until.format(getDateFormat(withYear));
		}

		return from.format(getDateFormat(withYear)) + " – " + until.format(getDateFormat(withYear));
	}

	private String getDateFormat(boolean withYear) {
		return withYear ? "DD.MM.YY" : "DD.MM";
	}

	public EnclosedInterval tail() {
		// Removing the first day of a single-day interval leaves nothing, so the result is EMPTY.
		if (nightCount() == 0) 
			return EnclosedInterval.EMPTY;
		
		return new EnclosedInterval(from.add(1), until);
	}
	
}
