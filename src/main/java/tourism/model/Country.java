/*
 * Country record built on IdName's id and name, adding a code and a passport validity gap. All
 * fields are set once, and withId makes a copy under a new id.
 */
package tourism.model;

import common.base.Equivalence;

import common.base.IdName;

public class Country extends IdName<Country> implements Equivalence<Country> {

	public final String code;
	public final int passportValidityGap;

	public Country(int id, String name, String code, int passportValidityGap) {
		super(id, name);
		this.code = code;
		this.passportValidityGap = passportValidityGap;
	}

	public Country(int id, String name) {
		this(id, name, "", 0);
	}


	@Override
	public boolean equalsTo(Country other) {
		// Compares content only and leaves the id out, so a copy made by withId still matches its
		// source.
		return name.equals(other.name) &&
				code.equals(other.code) &&
				passportValidityGap == other.passportValidityGap;
	}

	public Country withId(int id) {
		return new Country(id, name, code, passportValidityGap);
	}


	public static final Country undefined = new Country(0, "");

}
