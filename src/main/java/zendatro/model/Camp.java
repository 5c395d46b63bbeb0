/*
 * A named camp in a country. equals uses only id, while equalsTo compares name and country and
 * ignores id, so two instances can satisfy one check and fail the other.
 */
package zendatro.model;

import common.base.Equivalence;

import tourism.model.Country;

import common.base.IdName;

public class Camp extends IdName<Camp> implements Equivalence<Camp> {

	public final Country country;

	public Camp(int id, String name, Country country) {
		super(id, name);
		this.country = country;
	}

	@Override
	public boolean equalsTo(Camp other) {
		return this.name.equals(other.name) && this.country.equals(other.country);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Camp)) {
			return false;
		}
		Camp that = (Camp) obj;
		return this.id == that.id;
	}

}
