package common.db.impl;

import common.db.Filter;
import common.db.SqlSelect;

import java.util.Collection;
import java.util.Collections;

/**
 * Represents a filter on string values where values are only included which
 * contain or begin with a given pattern.
 */
public class TextFilter extends Filter {

	private final String path;
	private final String pattern;
	private boolean matchFromBeginning;

	public static TextFilter create(final String path, final String pattern) {
		return new TextFilter(path, pattern);
	}

	private TextFilter(String path, final String pattern) {
		if (pattern == null)
			throw new IllegalArgumentException("The pattern must not be null.");

		this.path = path;
		this.pattern = pattern;
	}

	@Override
	public String getCondition() {
		final StringBuilder builder = SqlSelect.q(this.path).append(" like '");
		// A leading "^" in the pattern has the same effect as matchFromBeginning(): no leading
		// wildcard.
		if (!this.matchFromBeginning && !pattern.startsWith("^"))
			builder.append("%");

		builder.append(handledPattern());
		// A trailing wildcard is always appended, so the pattern never has to match the end of the
		// value.
		builder.append("%'");

		return builder.toString();
	}

	private String handledPattern() {
		String pattern = this.pattern;
		if (this.pattern.startsWith("^"))
			pattern = this.pattern.substring(1);
		// single quotes are doubled so the pattern stays inside the literal
		return pattern.replace('*', '%').replace("'", "''");
	}

	@Override
	public Collection<? extends Object> getValues() {
		// The pattern is written into the condition as a literal, so there are no parameters to
		// bind.
		return Collections.emptyList();
	}

	/**
	 * Indicates that the matched value must begin with the pattern. By default,
	 * i.e. without this call, the pattern can be anywhere in the string.
	 * 
	 * @return the changed filter.
	 */
	public TextFilter matchFromBeginning() {
		this.matchFromBeginning = true;
		return this;
	}

}
