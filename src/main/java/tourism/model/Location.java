/*
 * Named place tied to a Country, with id access through HasId. Sorting uses only the name.
 */
package tourism.model;

import common.base.Equivalence;
import common.base.HasId;

public class Location implements HasId, Equivalence<Location>, Comparable<Location> {

	public final int id;
	public final String name;
	public final Country country;

	public Location(int id, String name, Country country) {
		this.id = id;
		this.name = name;
		this.country = country;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equalsTo(Location other) {
		// Content check: the id is ignored and the country is compared through Country.equalsTo,
		// which in turn ignores the country's id.
		return name.equals(other.name) &&
				country.equalsTo(other.country);
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Orders by name only. Same-named places in different countries compare as equal here.
	 */
	@Override
	public int compareTo(Location other) {
		return name.compareTo(other.name);
	}

	public static final Location undefined = new Location(0, "", Country.undefined);

}
