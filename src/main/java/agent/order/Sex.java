/*
 * Lists sex values with a stored id, a one-letter code and a label taken from EnumUtils; toString
 * returns the label. getById passes Undefined to EnumUtils.getById as the fallback for unmatched
 * ids.
 */
package agent.order;

import common.base.HasId;
import common.base.util.EnumUtils;

public enum Sex implements HasId {

	Undefined(0, ""), Male(1, "M"), Female(2, "F");

	public final int id;
	public final String letter;
	public final String label;

	Sex(int id, String letter) {
		this.id = id;
		this.letter = letter;
		this.label = EnumUtils.getLabel(this);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return label;
	}

	public static Sex getById(int id) {
		return EnumUtils.getById(id, values(), Undefined);
	}
}
