/*
 * Two passport states whose display text is a label looked up through Dict.
 */
package order.tourist;

import common.base.util.EnumUtils;

import customer.Dict;

public enum PassportStatus {

	Valid,
	Expired;


	public final String label = EnumUtils.getLabel(this, Dict.get());


	@Override
	public String toString() {
		return label;
	}
}
