/*
 * Edits a bus class with the generic object form: one row for the Name field, then the shared
 * separator and bottom bar, at least 350 wide.
 */
package order;

import common.swing.form.NewFormBuilder;

import core.forms.ObjectForm;
import core.forms.ObjectFormParams;

import order.model.BusClass;
import order.model.meta.BusClassMeta;

public class BusClassForm extends ObjectForm.Simple<BusClass, BusClassMeta, BusClassMeta.Field> {

	public BusClassForm(ObjectFormParams<BusClass> p) {
		super(p);
	}

	@Override
	public int getMinWidth() {
		return 350;
	}

	@Override
	protected BusClassMeta meta() {
		return BusClassMeta.BUS_CLASS;
	}

	@Override
	protected NewFormBuilder form() {
		NewFormBuilder form = NewFormBuilder.oneFieldColumn();
		form.row(field(BusClassMeta.Field.Name));
		return appendSeparatorAndBottomBarTo(form);
	}
}
