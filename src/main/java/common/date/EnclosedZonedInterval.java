/*
 * Inclusive range of zoned instants; the LocalDate constructor covers whole days in the system
 * default zone.
 */
package common.date;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class EnclosedZonedInterval {

	public final ZonedDateTime from;
	public final ZonedDateTime until;
	
	public EnclosedZonedInterval(ZonedDateTime from, ZonedDateTime until) {
		super();
		this.from = from;
		this.until = until;
	}
	
	public EnclosedZonedInterval(LocalDate from, LocalDate to) {
		ZoneId zone = ZoneId.systemDefault();
		this.from = from.atStartOfDay(zone);
		// Ends one second before the start of the next day: a last day of 2 March gives 2 March
		// 23:59:59.
		this.until = to.plusDays(1).atStartOfDay(zone).minusSeconds(1);
	}
	
	public boolean contains(ZonedDateTime temp) {
		// isEqual, isAfter and isBefore compare instants, so values in other zones are judged by
		// the same moment.
		return temp.isEqual(from) || temp.isEqual(until) || (temp.isAfter(from) && temp.isBefore(until));
	}

}
