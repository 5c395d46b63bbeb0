/*
 * Matches one calendar day on a column. The constructor rejects null and keeps the day as returned
 * by DateUtils.midnight. getValues binds that day and DateUtils.nextDay of it to the two
 * placeholders of path >= ? and path < ?, a range that includes its start and excludes its end.
 */
package common.db.impl;

import com.google.common.collect.ImmutableList;

import common.base.date.DateUtils;
import common.db.Filter;
import common.db.SqlSelect;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;

/**
 * Filter only by one day.
 *
 */
public class DayFilter extends Filter {

	private final String path;
	private final Date day;
	
	public static DayFilter create(String path, Date day) {
		return new DayFilter(path, day);
	}

	public static DayFilter create(String path, LocalDate day) {
		return create(path, DateUtils.toJavaDate(day));
	}
	
	private DayFilter(String path, Date day) {
		if (day == null) {
			throw new IllegalArgumentException("The day must not be null.");
		}
		this.path = path;
		this.day = DateUtils.midnight(day);
	}
	
	@Override
	public String getCondition() {
		StringBuilder sb = SqlSelect.q(path);
		sb.append(" >= ? and ");
		SqlSelect.q(sb, path);
		sb.append(" < ?");
		return sb.toString();
	}
	
	@Override
	public Collection<? extends Object> getValues() {		
		return ImmutableList.of(day, DateUtils.nextDay(day));
	}
}
