/*
 * Payment methods with fixed ids 1 and 2. Each label is looked up from the dictionary when the
 * constant is created and is returned by toString.
 */
package financial;

import common.base.IdLabelSupport;
import common.base.util.EnumUtils;

public enum PaymentForm implements IdLabelSupport {
	Cash(1), BankTransfer(2)
	;

	private final String label;
	public final int id;

	private PaymentForm(int id) {
		this.id = id;
		this.label = EnumUtils.getLabel(this, Dict.get());
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return label;
	}
}
