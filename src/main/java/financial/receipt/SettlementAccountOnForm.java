/*
 * Lays out and drives an edit form for a payment document. build arranges the fields in a
 * two-pair-per-row FormBuilder grid, and initControls creates the document actions together with
 * the equivalent-rate calculations. initAfterBinding attaches the amount manager once the
 * superclass's post-binding setup has run. Both callbacks handed to the actions adapter end in
 * updateInvoice. updateInvoice finds an open InvoiceForm carrying this document's invoice id and
 * asks it to refresh.
 */
package financial.receipt;

import common.swing.form.FormBuilder;

import core.forms.AbstractForm;

import document.DocumentFormAdapter;

import financial.AmountManager;
import financial.FinancialCalculations;
import financial.FinancialDocumentForm;
import financial.invoice.InvoiceForm;

import forms.FormManager;

import java.util.Optional;

import javax.swing.JPanel;

public class SettlementAccountOnForm extends FinancialDocumentForm {
  private AmountManager amountManager = new AmountManager(this);

  @Override
  public int getMinWidth() {
    return 520;
  }

  @Override
  protected JPanel build() {
    // Two label/field pairs per row; each field is at least 50dlu wide and takes a share of spare
    // width.
    FormBuilder b = new FormBuilder("$label, $lcgap, fill:50dlu:grow, 0px, $label, $lcgap, fill:50dlu:grow");
    b.setFieldComponentProvider(this);
    b.field(actions.documentNumberLabel, 2);
    // The legal entity field is shown only when its combobox offers more than one choice; with one
    // item, it stays hidden.
    if (getCombobox("legal_entity").getItemCount() > 1) {
      b.nextFieldColumn();
      b.field("legal_entity");
    }
    b.separator();
    b.field("date");
    b.nextFieldColumn();
    b.field("author");
    b.firstColumn();
    b.fullSpanField("payer");
    b.fullSpanField("analytics");
    b.separator();
    b.complexField("amount", getComponent("amount"), getComponent("curr"));
    // The equivalent amount spans three columns so the rate label and rate field fit on the same
    // row after an unrelated gap.
    b.complexFieldSpan("equiv_amount", 3,
        getComponent("equiv_amount"), getComponent("equiv_curr"),
        FormBuilder.UNRELATED_GAP, amountManager.equivRateLabel, amountManager.equivRate);
    b.separator();
    b.complexField("bill_number",
        FormBuilder.grow(getComponent("bill_number")),
        createLabel("label.billDate"), getComponent("bill_date"));
    b.complexField("client_payment_order",
        FormBuilder.grow(getComponent("client_payment_order")),
        createLabel("label.clientPaymentOrderDate"), getComponent("client_payment_order_date"));
    b.separator();
    b.fullSpanField("description");
    b.fullSpanField("comment");
    b.separator();
    b.compositePanel(actions.cancelButton, FormBuilder.GLUE, FormBuilder.UNRELATED_GAP,
        actions.transactButton, actions.changeButton, actions.closeButton);
    return b.getPanel();
  }

  @Override
  protected void initControls() {
    // Both the cancel callback and the update callback lead to updateInvoice, so any linked open
    // invoice form refreshes either way.
    actions = new SettlementAccountOn(new DocumentFormAdapter(this,
        this::transactionCancelled, this::updateInvoice));
    new FinancialCalculations(amountManager.equivRate, this, conn()).create();
  }

  @Override
  protected void initAfterBinding() {
    super.initAfterBinding();
    // Runs after super.initAfterBinding, so the amount manager attaches only after the
    // superclass's post-binding setup.
    amountManager.attach();
  }

  private void transactionCancelled() {
    updateInvoice();
  }

  private void updateInvoice() {
    findInvoiceForm().ifPresent(InvoiceForm::updateAfterPaymentDocumentChanged);
  }

  /**
   * Scans the opened forms in order and returns the first InvoiceForm whose id matches the
   * document's invoice field; if none matches, it returns empty and nothing is refreshed.
   */
  private Optional<InvoiceForm> findInvoiceForm() {
    int invoiceId = document.getInt("invoice");
    Optional<InvoiceForm> invoiceForm = Optional.empty();
    for (AbstractForm form : FormManager.self().getOpenedForms()) {
      if (form instanceof InvoiceForm) {
        InvoiceForm f = (InvoiceForm) form;
        if (f.isWithId(invoiceId)) {
          invoiceForm = Optional.of(f);
          break;
        }
      }
    }
    return invoiceForm;
  }
}
