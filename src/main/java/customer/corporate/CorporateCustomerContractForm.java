/*
 * Edits one contract of a corporate customer: its number, date, commission type and commission
 * percentage, of which number and date are required. init sets up a numerator for
 * corporate_customers dated by contract_date. The lightning button beside the number field uses it
 * to generate a number for the customer id held in the form's "corporate-customer" parameter.
 */
package customer.corporate;

import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.TextField;

import com.google.common.collect.ImmutableList;

import common.base.Try;
import common.beans.RequiredField;
import common.date.OptDate;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.forms.FastForm;

import customer.Dict;
import customer.corporate.model.CommissionType;
import customer.corporate.model.CorporateCustomerContract;

import java.sql.SQLException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import tourism.conf.numerator.Numerator;

import util.Log;
import util.Messenger;

public class CorporateCustomerContractForm extends FastForm.SimpleSub<CorporateCustomerContract> {
	TextField contractNumber = (TextField) TextField.create().width(150);
	DateField contractDate = DateField.create();
	CurrencyField commission = CurrencyField.create();
	JButton generateNumberButton = Swing.button(" ", this::generateNumber);
	MyCombobox<CommissionType> commissionType = MyCombobox.of(CommissionType.values()).setSelected(CommissionType.AgentCommission);

	private Numerator numerator;

	@Override
	public int getMinWidth() {
		return 300;
	}

	@Override
	protected JComponent build() {
		FormBuilder b = FormBuilder.oneFieldColumn();
		b.complexField(
				label("contractNum"), FormBuilder.grow(contractNumber), 5,
				label("onDate"), 5, contractDate
				);
		b.field(label("commissionType"), commissionType);
		b.complexField(label("commission"), commission, 2, MyLabel.create("%"));
		b.separator();
		b.panel(messenger.getLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
		return b.getPanel();
	}

	@Override
	protected void init() {
		generateNumberButton.setText("");
		Swing.installInlineButton(generateNumberButton, contractNumber, "images/icons/lightning.png", false);
		// If looking up the corporate_customers numerator throws, Numerator.ID is used instead, so
		// numerator is set whenever init completes.
		numerator = Try.of(() -> Numerator.getOrId("corporate_customers", conn())).getOrElse(Numerator.ID);
		numerator.setDateField("contract_date");
	}

	private void generateNumber() {
		// An empty date is filled with today before generating, and a date already entered is
		// kept.
		if (contractDate.isClear()) {
			contractDate.setOptDate(OptDate.today());
		}
		generateNumber(formContext.getIntParam("corporate-customer"));
	}

	private void generateNumber(int customerId) {
		try {
			Numerator.DocumentNumber number = numerator.generate(customerId, conn());
			if (number.isGenerated()) {
				contractNumber.setText(number.number);
			} else {
				// Distinct error texts are joined, each followed by a newline, so two identical
				// errors and one other show as two lines. On SQLException the error is only logged
				// and the number field keeps its value.
				Messenger.error(number.errors.stream().map(e -> e.error).distinct().reduce("", (str, s) -> str + s + "\n"));
			}
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	@Override
	protected CorporateCustomerContract getData() {
		// id() carries the form's existing id into the contract, so an edited contract keeps its
		// identity when saved.
		return new CorporateCustomerContract(id(), contractNumber.text(), contractDate.getOptDate(),
				commission.getMoney(), commissionType.getSelected());
	}

	@Override
	protected void putData(CorporateCustomerContract c) {
		contractNumber.setText(c.number);
		contractDate.setOptDate(c.date);
		commission.setValue(c.commission);
		commissionType.setSelected(c.commissionType);
	}

	@Override
	protected List<RequiredField> required() {
		return ImmutableList.of(
				req(contractNumber, Dict.$("contractNum")),
				req(contractDate, Dict.$("onDate"))
		);
	}

}
