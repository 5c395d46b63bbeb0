/*
 * Matches a fixed collection of integers against the id column, created only through the static
 * factories. negate sets a flag on the same instance, which switches getCondition from the bare
 * column name to a one-placeholder inequality.
 */
package common.db.impl;

import com.google.common.collect.ImmutableList;

import common.db.Filter;

import java.util.Collection;

public class IdFilter extends Filter {

	private Collection<Integer> values;
	private String path;
	private boolean negative;
	
	private IdFilter(Collection<Integer> values) {
		path = "id";
		this.values = values;
	}

	public static IdFilter of(Integer... args) {
		if (args.length == 0) {
			throw new IllegalArgumentException("Args must contain at least one value.");
		}
		// Copying the varargs keeps later changes to the caller's array out of the filter.
		return new IdFilter(ImmutableList.copyOf(args));
	}

	public static IdFilter of(Collection<Integer> values) {
		return new IdFilter(values);
	}
	
	public static IdFilter not(int id) {
		return of(id).negate();
	}
	
	public IdFilter negate() {
		negative = true;
		return this;
	}
	
	@Override
	public String getCondition() {
		if (negative) {
			return "[id] <> ?";
		}
		return path;
	}

	@Override
	public Collection<Integer> getValues() {
		return values;
	}
}
