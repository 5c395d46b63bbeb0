/*
 * Groups the filter schemas of one named object in the order they were added, and exposes them
 * through the backing list's iterator.
 */
package filter.schema;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class ObjectFilterSchema implements Iterable<FilterSchema> {
	private String name;
	private List<FilterSchema> filters = Lists.newArrayList();

	public ObjectFilterSchema(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(FilterSchema fs) {
		filters.add(fs);
	}

	@Override
	public Iterator<FilterSchema> iterator() {
		return filters.iterator();
	}
}
