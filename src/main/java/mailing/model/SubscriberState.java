/*
 * Subscriber state with a numeric id and a label from Dict; getById falls back to Active for an
 * unknown id.
 */
package mailing.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import mailing.Dict;

public enum SubscriberState implements HasId {
	Active(0),
	Excluded(1);

	public final int id;
	public final String label;

	private SubscriberState(int id) {
		this.id = id;
		this.label = EnumUtils.getLabel(this, Dict.get());
	}

	public int getId() {
		return id;
	}

	public static SubscriberState getById(int id) {
		return EnumUtils.getById(id, values(), Active);
	}

	public String toString() {
		return label;
	}
}
