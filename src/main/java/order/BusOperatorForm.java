/*
 * Edits a bus operator with the generic object form: one row for the Name field, then the shared
 * separator and bottom bar, at least 350 wide.
 */
package order;

import common.swing.form.NewFormBuilder;

import core.forms.ObjectForm;
import core.forms.ObjectFormParams;

import order.model.BusOperator;
import order.model.meta.BusOperatorMeta;

public class BusOperatorForm extends ObjectForm.Simple<BusOperator, BusOperatorMeta, BusOperatorMeta.Field> {

	public BusOperatorForm(ObjectFormParams<BusOperator> p) {
		super(p);
	}

	@Override
	public int getMinWidth() {
		return 350;
	}

	@Override
	protected BusOperatorMeta meta() {
		return BusOperatorMeta.BUS_OPERATOR;
	}

	@Override
	protected NewFormBuilder form() {
		NewFormBuilder form = NewFormBuilder.oneFieldColumn();
		form.row(field(BusOperatorMeta.Field.Name));
		return appendSeparatorAndBottomBarTo(form);
	}
}
