/*
 * Bundles an id with a name and a display label. Identity and hashing use only the id, ordering
 * uses only the name, and toString shows the label.
 */
package util;

import com.google.common.collect.Lists;

import common.base.HasId;

import java.util.Collection;
import java.util.List;

public final class IdNameLabel implements Comparable, HasId {
	public final int id;
	public final String name;
	public final String label;

	public IdNameLabel(int id, String name, String label) {
		this.id = id;
		this.name = name;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int compareTo(Object o) {
		// Anything that is not an IdNameLabel compares as 0, the same as an equal name.
		if (!(o instanceof IdNameLabel)) {
			return 0;
		}
		IdNameLabel other = (IdNameLabel) o;
		return name.compareTo(other.name);
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IdNameLabel && id == ((IdNameLabel) o).id;
	}

	public static Collection<Integer> getIds(Collection<IdNameLabel> idNameLabels) {
		// Ids are kept in the collection's iteration order, with duplicates kept.
		List<Integer> result = Lists.newArrayListWithExpectedSize(idNameLabels.size());
		for (IdNameLabel entity : idNameLabels) {
			result.add(entity.id);
		}
		return result;
	}

	@Override
	public int getId() {
		return id;
	}
}
