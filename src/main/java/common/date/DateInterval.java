/*
 * Holds a pair of OptDate bounds and answers inclusive containment questions through
 * OptDate.compareTo.
 */
package common.date;

/** 
 * Not zone-defined. Intended as an interval
 */
public class DateInterval {

	public final OptDate start;
	public final OptDate end;
	
	public DateInterval(OptDate start, OptDate end) {
		super();
		this.start = start;
		this.end = end;
	}
	
	/**
	 * True when the other interval's start is not before this start and its end is not after this
	 * end.
	 */
	public boolean contains(DateInterval interval) {
		return start.compareTo(interval.start) <= 0 && end.compareTo(interval.end) >= 0;
	}
	
	public boolean contains(OptDate date) {
		return start.compareTo(date) <= 0 && end.compareTo(date) >= 0;
	}

	@Override
	public String toString() {
		return start.formatFullYear() + " - " + end.formatFullYear();
	}

	public boolean notEmpty() {
		return !isEmpty();
	}

	/**
	 * Empty only when both bounds are empty; one present bound is enough to count as not empty.
	 */
	private boolean isEmpty() {
		return start.isEmpty() && end.isEmpty();
	}
	
}
