/*
 * Enumerates VAT treatments, each with a stable integer id and a display label returned by
 * toString. getById maps a stored id back to a constant and passes NoVat as the fallback.
 */
package financial.invoice;

import common.base.HasId;
import common.base.util.EnumUtils;

import financial.Dict;

public enum VatType implements HasId {

	/**
	 * Не облагается.
	 */
	NoVat(0),

	/**
	 * Раздельно.
	 */
	Differentiate(1),

	/**
	 * Начислить.
	 */
	Accrue(2);

	public final int id;

	public final String label;

	private VatType(int id) {
		this.id = id;
		this.label = EnumUtils.getLabel(this, Dict.get());
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int getId() {
		return id;
	}

	public static VatType getById(int id) {
		return EnumUtils.getById(id, VatType.values(), NoVat);
	}

}
