/*
 * Wraps condition text supplied by the caller, returning it verbatim from getCondition with no
 * bound values, so any literals must already be inside the text.
 */
package common.db.impl;

import common.db.Filter;

import java.util.Collection;
import java.util.Collections;

/**
 * Use only in individual cases. 
 *
 */
public class ConditionFilter extends Filter {

	private final String condition;
	
	public static ConditionFilter create(String query) {
		return new ConditionFilter(query);
	}
	
	private ConditionFilter(String query) {
		this.condition = query;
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
