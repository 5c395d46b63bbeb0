package common.db.impl;

import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.base.util.Option;
import common.db.Filter;
import common.db.SqlSelect;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;

/**
 * Filter for grid-queries with dates period.
 *
 */
public class DateFilter extends Filter {

	private final String path;
	private final java.util.Date from;
	private final java.util.Date until;
	
	public static DateFilter create(String path, java.util.Date from, java.util.Date until) {
		return new DateFilter(path, from, until);
	}

	/**
	 * An undefined bound becomes null, which drops that side of the range.
	 */
	public static DateFilter create(String path, Option<common.date.Date> from, Option<common.date.Date> until) {
		return create(path, from.defined() ? from.value().getDate() : null, until.defined() ? until.value().getDate() : null);
	}

	public static DateFilter create(String path, Optional<common.date.Date> from, Optional<common.date.Date> until) {
		return create(path, from.isPresent() ? from.get().getDate() : null, until.isPresent() ? until.get().getDate() : null);
	}

	/**
	 * Both arguments must be non-null; use an Option overload for open bounds.
	 */
	public static DateFilter create(String path, common.date.Date from, common.date.Date until) {
		return create(path, from.getDate(), until.getDate());
	}

	public static DateFilter of(String path, LocalDate from, LocalDate until) {
		return create(path, DateUtils.toJavaDate(from), DateUtils.toJavaDate(until));
	}

	private DateFilter(String path, java.util.Date from, java.util.Date until) {
		this.path = path;
		// Both bounds are truncated to midnight so the range covers whole days.
		this.from = DateUtils.midnight(from);
		this.until = DateUtils.midnight(until);
	}
	
	@Override
	public String getCondition() {
		// When both bounds are null the condition is empty and getValues returns no parameters;
		// the two methods must keep the same branches so placeholders and values line up.
		StringBuilder sb = new StringBuilder();
		if (this.from != null && this.until != null) {
			// both from and until are defined
			SqlSelect.q(sb, path).append(" >= ?");
			sb.append(" and ");
			SqlSelect.q(sb, path).append(" < ?");
		} else {
			if (this.from != null && this.until == null) {
				// from is defined, until is null
				SqlSelect.q(sb, path).append(" >= ?");
			} else if (this.from == null && this.until != null) {
				// from is null, until is defined
				SqlSelect.q(sb, path).append(" < ?");
			} else {
				// both from and until are null
			}
		}
		return sb.toString();
	}
	
	/**
	 * The upper bound is the day after until, so the whole until day is included.
	 */
	@Override
	public Collection<? extends Object> getValues() {
		if (this.from != null && this.until != null) {
			// Example: from 1st to 3rd yields >= 1st and < 4th, so every time on the 3rd is
			// included.
			Date sqlUntilNextDate = DateUtils.nextDay(this.until);
			return Lists.newArrayList(this.from, sqlUntilNextDate);
		} else {
			if (this.from != null && this.until == null) {
				// from is defined, until is null
				return Collections.singletonList(this.from);
			} else if (this.from == null && this.until != null) {
				// from is null, until is defined
				Date sqlNextDate = DateUtils.nextDay(this.until);
				return Collections.singletonList(sqlNextDate);
			} else {
				// both from and until are null
				return Collections.emptyList();
			}
		}
	}
}
