/*
 * Edits a legal entity's requisites in a two-pair grid whose fields are bound by column name
 * through the form itself as field provider. Registration fields appear only when the agent
 * country is Ukraine, followed by bank and management sections and the standard bottom panel. The
 * genitive director field gets a hint produced by declining the director's full name, refreshed
 * when the director field loses focus and after field values change.
 */
package tourism.forms;

import agent.Agent;
import agent.conf.SupportedCountry;

import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;

import document.OldDocumentForm;

import javax.swing.JPanel;

import util.decliner.Case;
import util.decliner.Decliner;

public class LegalEntityForm extends OldDocumentForm {
	@Override
	protected JPanel build() {
		// Keyboard tab order, given by field names and applied through the focus traversal policy
		// below, independent of the visual layout order.
		final String[] focusOrder = {
				"name",
				"federal_register_number",
				"legal_name",
				"legal_address",
				"inn",
				"kpp",
				"payer_info",
				"settlement_account",
				"bank",
				"bank_correspondent_account",
				"bik",
				"director",
				"chief_accountant" };
		// Two caption/field pairs per row; fullSpanField stretches one pair across both.
		FormBuilder b = new FormBuilder("right:pref, 3dlu, fill:100dlu:grow, 7dlu, right:pref, 3dlu, fill:100dlu:grow");
		b.setFieldComponentProvider(this);

		b.fullSpanField("name");

		b.fullSpanField("legal_name");
		b.fullSpanField("legal_address");
		b.field("inn");
		b.field("kpp");
		b.nextFieldColumn();
		b.field("ogrn");
		b.fullSpanField("payer_info");

		// The registration block is added only for Ukraine; firstColumn resets the position so the
		// registration body starts on its own full row.
		if (Agent.country() == SupportedCountry.Ukraine) {
			b.separator(getText("label.regInfo"));
			b.field("reg_number");
			b.nextFieldColumn();
			b.field("reg_date");
			b.firstColumn();
			b.fullSpanField("reg_organization");
		}

		b.separator(getText("label.bankRequisities"));
		b.fullSpanField("settlement_account");
		b.fullSpanField("bank");
		b.field("bank_correspondent_account");
		b.nextFieldColumn();
		b.field("bik");

		b.separator(getText("label.direction"));
		b.fullSpanField("director");
		// Built with an empty hint so the declined name is supplied later by
		// updateDirectorGenHint.
		b.fullSpanField(getLabel("director_in_genitive"), directorGenField().withHint(""));
		b.fullSpanField("chief_accountant");

		b.separator();
		b.panel(getBottomPanel());
		JPanel panel = b.getPanel();
		panel.setFocusTraversalPolicy(createMyFocusTraversalPolicy(true, focusOrder));
		panel.setFocusTraversalPolicyProvider(true);
		return b.getPanel();
	}

	@Override
	public int getMinWidth() {
		return 562;
	}

	@Override
	protected void initControls() {
		// Recomputes the hint after the director is edited; initControlsAfterFieldsChanged covers
		// values loaded into the form.
		directorField().onFocusLost(this::updateDirectorGenHint);
	}

	@Override
	protected void initControlsAfterFieldsChanged() {
		updateDirectorGenHint();
	}

	private void updateDirectorGenHint() {
		directorGenField().setHint(Decliner.declineFullName(directorField().text(), Case.Genitive));
	}

	private MyTextField directorGenField() {
		// The casts require both controls to be MyTextField instances.
		return (MyTextField) getFieldControl("director_in_genitive");
	}

	private MyTextField directorField() {
		return (MyTextField) getFieldControl("director");
	}
}
