/*
 * Holds a day and month with no year, checked on construction, and compares them by month first
 * and then by day.
 */
package common.date;

import com.google.common.base.Preconditions;

class DayMonth {

	public final int day;
	public final int month;

	public DayMonth(int day, int month) {
		super();
		Preconditions.checkArgument(day >= 1 && day <= 31, "Day not in [1, 31]");
		Preconditions.checkArgument(month >= 1 && month <= 12, "Month not in [1, 12]");
		this.day = day;
		this.month = month;
	}

	@Override
	public int hashCode() {
		// Equal values always give equal hashes; for example, day 15 and month 3 give 558.
		return 37 * day + month;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DayMonth) {
			DayMonth other = (DayMonth) obj;
			return other.day == day && other.month == month;
		}
		else {
			return false;
		}
	}

	public boolean isOrAfter(DayMonth other) {
		// Month decides first, so 15 March is after 20 February; the same day counts as both after
		// and before.
		return month > other.month || month == other.month && day >= other.day;
	}

	public boolean isOrBefore(DayMonth other) {
		return month < other.month || month == other.month && day <= other.day;
	}

}
