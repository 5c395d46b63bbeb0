/*
 * Lists the kinds of objects a file can be bound to, each with a stored numeric id and a
 * dictionary label read once when the constant is created.
 */
package base.files;

import base.Dict;

import common.base.HasId;
import common.base.util.EnumUtils;

public enum AttachContext implements HasId {

	None(0),
	Order(1), TourDocs(2), Customer(3), CorporateCustomer(4), Tourist(5), Lanbevio(6), SentToSignDocs(7), SignedDocs(8);

	@Override
	public int getId() {
		return id;
	}

	public final int id;

	public final String label;

	AttachContext(int id) {
		this.id = id;
		label = EnumUtils.getLabel(this, Dict.get());
	}

	@Override
	public String toString() {
		// Uses the constant name when the dictionary gives an empty label.
		return label.isEmpty() ? name() : label;
	}

	public static AttachContext getById(int id) {
		// Any id that matches no constant resolves to None.
		return EnumUtils.getById(id, values(), None);
	}
}
