/*
 * Traveller category enum with numeric ids. Each constant loads its label and abbreviation from
 * Dict while the enum is initialised, so Dict must be ready before PersonType is first used.
 */
package tourism.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import tourism.Dict;

public enum PersonType implements HasId {

	Undefined(0),

	Adult(1),
	Child(2),
	Infant(3),

	;


	/**
	 * The abbreviation key is built from the lowercased constant name. For Adult it is
	 * "PersonType.adultAbbr".
	 */
	PersonType(int id) {
		this.id = id;
		label = EnumUtils.getLabel(this, Dict.get());
		abbr = Dict.get().get("PersonType." + name().toLowerCase() + "Abbr");
	}

	public int id;
	public final String label;
	public final String abbr;

	/**
	 * Undefined is passed as the fallback for ids with no constant.
	 */
	public static PersonType getById(int id) {
		return EnumUtils.getById(id, values(), Undefined);
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * True for both Child and Infant.
	 */
	public boolean isChild() {
		return this == Child || this == Infant;
	}

	@Override
	public String toString() {
		return label;
	}


}
