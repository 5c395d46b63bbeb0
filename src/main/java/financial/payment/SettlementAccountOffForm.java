/*
 * Lays out and wires the edit form for a settlement-account-off financial document. build arranges
 * the number, the optional legal entity, date, author, recipient, analytics, amount and equivalent
 * amount with its rate, payment order fields, comment and action buttons. It reads the label and
 * buttons from actions, so it relies on initControls having created the SettlementAccountOff
 * actions first. initControls also sets up the amount calculations and field widths, and the
 * shared AmountManager is attached only after binding. When a transaction is cancelled, any
 * supplier invoice form that is found is notified.
 */
package financial.payment;

import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import document.DocumentFormAdapter;

import financial.AmountManager;
import financial.FinancialCalculations;
import financial.FinancialDocumentForm;
import financial.SupplierInvoiceForm;

import javax.swing.JPanel;

import util.Curr;

public class SettlementAccountOffForm extends FinancialDocumentForm {

	/**
	 * Supplies the equivalent-rate label and field used both in the layout and by
	 * FinancialCalculations; it is attached in initAfterBinding, after bound values exist.
	 */
	private AmountManager amountManager = new AmountManager( this );

	@Override
	public int getMinWidth() {
		return 535;
	}

	@Override
	protected JPanel build() {
		FormBuilder b = new FormBuilder( "$label, $lcgap, fill:50dlu:grow, 5px, $label, $lcgap, fill:50dlu:grow" );
		b.setFieldComponentProvider( this );
		b.usePreciseLayout();

		b.field( actions.documentNumberLabel, 2 );
		// The legal entity selector is shown only when there is more than one entity to choose
		// from; with a single entry the first row holds only the document number.
		if ( getCombobox( "legal_entity" ).getItemCount() > 1 ) {
			b.nextFieldColumn();
			b.field( "legal_entity" );
		}
		b.separator();
		b.field( "date" );
		b.nextFieldColumn();
		b.field( "author" );
		b.firstColumn();
		b.fullSpanField( "recipient" );
		b.separator();
		b.fullSpanField( "analytics" );
		b.separator();
		b.complexFieldSpan( "amount", 3, getComponent( "amount" ), getComponent( "curr" ), FormBuilder.GLUE );
		// The rate label and field sit on the equivalent-amount row after an unrelated gap, and
		// GLUE takes up the rest of the spanned width.
		b.complexFieldSpan( "equiv_amount", 3, getComponent( "equiv_amount" ), getComponent( "equiv_curr" ),
				FormBuilder.UNRELATED_GAP, amountManager.equivRateLabel, amountManager.equivRate, FormBuilder.GLUE );
		b.separator();
		b.complexField(
				"payment_order_number", FormBuilder.grow( getComponent( "payment_order_number" ) ),
				createLabel( "label.paymentOrderDate" ), getComponent( "payment_order_date" ) );
		b.fullSpanField( "comment" );
		b.separator();
		b.compositePanel( actions.cancelButton, FormBuilder.GLUE,
				actions.transactButton, actions.changeButton, actions.closeButton );
		return b.getPanel();
	}

	@Override
	protected void initAfterBinding() {
		super.initAfterBinding();
		amountManager.attach();
	}

	@Override
	protected void initControls() {
		// The adapter is given transactionCancelled as a callback, which links cancelling this
		// document to an open supplier invoice form.
		actions = new SettlementAccountOff( new DocumentFormAdapter( this, this::transactionCancelled ) );
		new FinancialCalculations( amountManager.equivRate, this, conn() ).create();
		Swing.setScaledWidth( getComponent( "amount" ), 70 );
		Swing.setScaledWidth( getComponent( "equiv_amount" ), 70 );
		Curr.setCurrencyComboboxWidth( getCombobox( "curr" ) );
		Curr.setCurrencyComboboxWidth( getCombobox( "equiv_curr" ) );
	}

	@Override
	protected void formOpened() {
		// Focus moves to the payment order number only when the document already has a date;
		// otherwise the default focus is kept.
		if ( document.getJavaDate( "date" ) != null ) {
			getComponent( "payment_order_number" ).requestFocusInWindow();
		}
	}

	private void transactionCancelled() {
		// If no supplier invoice form is found, nothing happens.
		findSupplierInvoiceForm().ifPresent( SupplierInvoiceForm::paymentDocumentCancelled );
	}

}
