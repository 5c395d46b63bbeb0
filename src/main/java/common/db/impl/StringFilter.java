/*
 * Turns a path and a list of strings into a condition template, with the path in square brackets
 * and one question mark per value, while getValues hands back the same list so each value lines up
 * with its placeholder in order.
 */
package common.db.impl;

import com.google.common.base.Strings;

import common.db.Filter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Represents a filter on string values.
 */
public class StringFilter extends Filter {

	private final List<String> values;
	private final String path;
	private boolean negative;

	public static StringFilter create(String path, String value) {
		return new StringFilter(path, Collections.singletonList(value));
	}

	public StringFilter(String path, List<String> values) {
		this.path = path;
		this.values = values;
	}

	/**
	 * Negates the filter, i.e. every value for which the filter is true will be filtered out.
	 * @return the changed filter
	 */
	public StringFilter negate() {
		// Changes this instance itself and returns it, so calls can be chained.
		this.negative = true;
		return this;
	}

	@Override
	public String getCondition() {
		// An empty list gives an empty condition rather than "in ()".
		if (this.values.isEmpty()) {
			return "";
		}

		StringBuilder condition = new StringBuilder();
		condition.append('[');
		condition.append(this.path);
		condition.append("] ");
		if (this.values.size() == 1) {
			condition.append(this.negative ? "<>" : "=");
			condition.append(" ?");
		} else {
			if (this.negative) {
				condition.append("not ");
			}
			// For three values this gives "in (?,?,?)": one "?" here and ",?" repeated twice.
			condition.append("in (?");
			condition.append(Strings.repeat(",?", this.values.size() - 1));
			condition.append(")");
		}
		return condition.toString();
	}

	@Override
	public Collection<? extends Object> getValues() {
		return this.values;
	}

}
