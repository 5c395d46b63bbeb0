/*
 * Name-keyed view of a Country with the same four values, used for sorting, sets and display.
 * listOf and toCountry convert whole lists in either direction and keep their order. asCountry
 * rebuilds an equal Country.
 */
package tourism.model;

import common.base.HasId;

import java.util.List;
import java.util.stream.Collectors;

public class CountryName implements HasId, Comparable<CountryName> {

	public final int id;
	public final String name;
	public final String code;
	public final int passportValidityGap;

	public CountryName(int id, String name, String code, int passportValidityGap) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.passportValidityGap = passportValidityGap;
	}

	public CountryName(Country country) {
		this(country.id, country.name, country.code, country.passportValidityGap);
	}


	/**
	 * Hash, equality and ordering all use only the name. Two entries with the same name but
	 * different ids or codes therefore collapse in a HashSet. They also sort as equal.
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof CountryName)) {
			return false;
		}
		CountryName that = (CountryName)other;
		return name.equals(that.name);
	}

	@Override
	public int compareTo(CountryName other) {
		return name.compareTo(other.name);
	}


	public static List<CountryName> listOf(List<Country> countries) {
		return countries.stream().map(CountryName::new).collect(Collectors.toList());
	}

	public static List<Country> toCountry(List<CountryName> countries) {
		return countries.stream().map(CountryName::asCountry).collect(Collectors.toList());
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Builds a new Country each call; equalsTo between it and the source Country holds because
	 * both carry the same name, code and gap.
	 */
	public Country asCountry() {
		return new Country(id, name, code, passportValidityGap);
	}

	@Override
	public String toString() {
		return name;
	}
}
