/*
 * A Swing form for editing one financial guarantee. Its fields are bound by name to the columns
 * insertFinancialGuarantee writes, plus means.
 */
package agent.lanbevio;

import common.swing.form.FormBuilder;

import document.DocumentForm;

import javax.swing.JComponent;

public class FinancialGuaranteeForm extends DocumentForm {
  @Override
  protected JComponent build() {
    // The column spec alternates label, gap and field columns and ends in glue, so extra width
    // goes to the right edge rather than the fields.
    FormBuilder builder = new FormBuilder(
        "right:pref, $lcgap, fill:pref, $lcgap, fill:pref, $lcgap, pref, $lcgap, fill:pref, $lcgap, pref, 0px, $glue"
    ).usePreciseLayout();
    builder.fullSpanField(createLabel("label.organization"), getTextField("organization_name"));
    builder.field(createLabel("label.validFrom"), getDateField("contract_from_date"));
    // Moves to the next field column, so the validity start and end dates sit on one row.
    builder.nextFieldColumn();
    builder.field(createLabel("label.validUntil"), getDateField("contract_until_date"));
    builder.firstColumn();
    builder.field(createLabel("label.sum"), getCurrencyField("amount"));
    builder.separator();
    builder.fullSpanField(createLabel("label.means"), getTextField("means"));
    builder.field(createLabel("label.agreementNumber"), getTextField("contract_number"), 3);
    builder.skipColumns(4);
    builder.field(createLabel("label.signed"), getDateField("contract_date"));
    builder.fullSpanField(createLabel("label.legalAddress"), getTextField("organization_legal_address"));
    builder.fullSpanField(createLabel("label.address"), getTextField("organization_address"));
    builder.separator();
    builder.buttons(createSaveButton(), createCancelButton());
    return builder.getPanel();
  }

  @Override
  public int getMinWidth() {
    // A fixed lower bound in pixels for the form's width.
    return 500;
  }
}
