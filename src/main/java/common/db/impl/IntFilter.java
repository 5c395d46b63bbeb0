/*
 * Builds a parameterised SQL condition on one bracket-quoted column from a collection of integers,
 * taken directly, from one HasId, or from the ids of many HasId items. getCondition emits one '?'
 * per value so the placeholders line up with getValues. negate flips the same instance to the
 * negated form and returns it for chaining.
 */
package common.db.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.HasId;
import common.db.Filter;

import java.util.Collection;
import java.util.List;

public class IntFilter extends Filter {

	private Collection<Integer> values;
	private String path;
	private boolean negative;
	
	private IntFilter(String path, Collection<Integer> values) {
		this.path = path;
		this.values = values;
	}

	public static IntFilter create(String path, Integer... args) {
		if (args.length == 0) {
			throw new IllegalArgumentException("Args must contain at least one value.");
		}
		return new IntFilter(path, ImmutableList.copyOf(args));
	}

	public static IntFilter create(String path, HasId hasId) {
		return create(path, hasId.getId());
	}
	
	public static IntFilter create(String path, Collection<Integer> ids) {
		return new IntFilter(path, ids);
	}

	public static IntFilter create2(String path, Collection<? extends HasId> items) {
		List<Integer> ids = Lists.newArrayListWithCapacity(items.size());
		for (HasId item : items) {
			ids.add(item.getId());
		}
		return create(path, ids);
	}
	
	public IntFilter negate() {
		negative = true;
		return this;
	}
	
	@Override
	public String getCondition() {
		// With no values the condition is an empty string rather than an invalid "in ()".
		if (values.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("[").append(path).append("] ");
		if (values.size() == 1) {
			builder.append(negative ? "<>" : "=").append(" ?");
		} else {
			if (negative) {
				builder.append("not ");
			}
			builder.append("in (?");
			// For example three values on path "x" give "[x] in (?,?,?)", or "[x] not in (?,?,?)"
			// when negated; a single value gives "[x] = ?" or "[x] <> ?".
			builder.append(Strings.repeat(",?", values.size() - 1));
			builder.append(")");
		}
		return builder.toString();	
	}

	@Override
	public Collection<Integer> getValues() {
		return values;
	}
}
