package common.db.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.db.Filter;

import java.util.Collection;
import java.util.List;

/**
 * Matches rows that satisfy any of the given filters. Filters with an empty condition are left
 * out; the values are those of the remaining filters, in order.
 */
public class OrFilter extends Filter {

	private final List<Filter> filters;

	public static OrFilter create(Filter... filters) {
		return new OrFilter(ImmutableList.copyOf(filters));
	}

	private OrFilter(List<Filter> filters) {
		this.filters = filters;
	}

	@Override
	public String getCondition() {
		// e.g. "(([a] = ?) or ([b] like '%x%'))"
		StringBuilder builder = new StringBuilder();
		for (Filter filter : filters) {
			String condition = filter.getCondition();
			if (!condition.isEmpty()) {
				builder.append(builder.length() == 0 ? "((" : " or (").append(condition).append(")");
			}
		}
		return builder.length() == 0 ? "" : builder.append(")").toString();
	}

	@Override
	public Collection<? extends Object> getValues() {
		List<Object> values = Lists.newArrayList();
		for (Filter filter : filters) {
			if (!filter.getCondition().isEmpty()) {
				values.addAll(filter.getValues());
			}
		}
		return values;
	}
}
