/*
 * One subscription to a mailing list, optionally limited to certain countries and to a from/until
 * date range; either date may be null.
 */
package mailing.model;

import com.google.common.base.Joiner;

import common.base.Equivalence;
import common.base.HasId;
import common.date.Date;

import java.util.List;
import java.util.stream.Collectors;

import mailing.Dict;

public final class Subscription implements HasId, Equivalence<Subscription> {

	public final int id;
	public final Date from;
	public final Date until;
	public final MailingList mailingList;
	public final List<Country> countries;

	public Subscription(int id, Date from, Date until, MailingList mailingList, List<Country> countries) {
		this.id = id;
		this.from = from;
		this.until = until;
		this.mailingList = mailingList;
		this.countries = countries;
	}

	/**
	 * Builds short text: the country names, cut off with a count after a limit, then the dates.
	 * The limit is 3 when there are no dates and 2 otherwise, so five countries with a from date
	 * show two names, then ",...", then the count text in parentheses.
	 */
	public String getInfo() {
		StringBuilder sb = new StringBuilder();

		if (countries.size() > 0) {
			int countriesLimit = from == null && until == null ? 3 : 2;
			if (countries.size() <= countriesLimit) {
				sb.append(Joiner.on(", ").join(countries.stream().map(c -> c.name).collect(Collectors.toList())));
			} else {
				String countriesStr = Joiner.on(", ")
						.join(countries.stream().limit(countriesLimit).map(c -> c.name).collect(Collectors.toList()));
				String countriesCount = Dict.$("countries", countries.size());
				sb.append(countriesStr).append(",...").append("(").append(countriesCount).append(")");
			}
		}
		// A comma separates the countries from the dates only when both are present.
		if ((from != null || until != null) && sb.length() > 0) sb.append(",");
		appendDate(sb, from, "from");
		appendDate(sb, until, "until");

		return sb.toString();
	}


	/**
	 * A null date adds nothing; a date in the current year is written without its year.
	 */
	private void appendDate(StringBuilder sb, Date date, String msgKey) {
		if (date != null) {
			sb.append(" ").append(Dict.$(msgKey)).append(" ")
					.append(date.year() == Date.today().year() ? date.formatNoYear() : date.format());
		}
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Ignores the subscription id. Dates are compared with null handled, mailing lists with
	 * equals, and countries by id through HasId.equalIds.
	 */
	@Override
	public boolean equalsTo(Subscription other) {
		return mailingList.equals(other.mailingList) &&
				((from == null && other.from == null) || (from != null && from.equals(other.from))) &&
				((until == null) && other.until == null || (until != null && until.equals(other.until))) &&
				HasId.equalIds(countries, other.countries);
	}
}
