/*
 * Edits one referrer through three inputs: name, commission amount and commission type. putData
 * copies a stored referrer into the inputs, and getData builds a new Referrer from them plus the
 * base form's id, which FastForm.Simple persists through ReferrerDao. Only the name is required,
 * and new records start with the Fixed commission type.
 */
package order;

import beans.field.CurrencyField;
import beans.field.TextField;

import common.beans.RequiredField;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormBuilder;

import core.forms.FastForm;

import dao.Dao;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import order.dao.ReferrerDao;
import order.model.Referrer;

public class ReferrerForm extends FastForm.Simple<Referrer> {
	TextField name = TextField.create().ru();
	MyCombobox<Referrer.CommissionType> commissionType = MyCombobox.of(Referrer.CommissionType.values());
	CurrencyField commission = CurrencyField.create();

	@Override
	protected Referrer getData() {
		// Builds a fresh object instead of changing the loaded one, so the saved record reflects
		// only what the inputs hold at save time.
		return new Referrer(id(), name.text(), commissionType.getSelected(), commission.getMoney());
	}

	@Override
	protected void putData(Referrer referrer) {
		name.setText(referrer.name);
		commissionType.setSelected(referrer.commissionType);
		commission.setValue(referrer.commission);
	}

	@Override
	protected Dao<Referrer> dao() {
		return new ReferrerDao();
	}

	@Override
	protected List<RequiredField> required() {
		return Collections.singletonList(req(name, Dict.$("name")));
	}

	@Override
	public int getMinWidth() {
		return 400;
	}

	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("$label, $lcgap, $field");
		builder.field(label("name"), name);
		builder.gapRow();
		// Amount and type share one row, with the type selector beside the amount.
		builder.complexField(label("commission"), commission, commissionType);
		builder.separator();
		builder.panel(messenger.getLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
		return builder.getPanel();
	}

	@Override
	protected void initNew() {
		// Runs for new records only; putData does not run there, so this sets the starting type.
		commissionType.setSelected(Referrer.CommissionType.Fixed);
	}
}
