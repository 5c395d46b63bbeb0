/*
 * Produces a condition comparing one bracketed column with the literal 'Y' or 'N', the same
 * encoding SqlUtils.convertValue gives Boolean values, so the filter binds no values.
 */
package common.db.impl;

import common.db.Filter;

import java.util.Collection;
import java.util.Collections;

/**
 * Filter by boolean field.
 *
 */
public class BooleanFilter extends Filter {

	private final String condition;
	
	public static BooleanFilter create(String column, boolean value) {
		return new BooleanFilter(column, value);
	}
	
	private BooleanFilter(String column, boolean value) {
		condition = "[" + column + "] = '" + (value ? "Y" : "N") + "'";
	}
	
	@Override
	public String getCondition() {
		return condition;
	}

	@Override
	public Collection<? extends Object> getValues() {
		return Collections.emptyList();
	}

}
