/*
 * Transaction actions for a settlement-account-on document. makeTransaction posts it into the
 * reg_accounts register with both amounts negated, using the same register call shape as cash
 * receipts. Both posting and cancelling then recompute the linked invoice's state and the invoice
 * digest of the order held in analytics.
 */
package financial.receipt;

import document.DocumentFormAdapter;

import financial.FinancialDocumentActions;
import financial.RegAccountsTransactions;
import financial.invoice.InvoiceDao;

import java.sql.SQLException;

import order.dao.InvoiceBriefDao;

import schema.SchemaUtils;

public class SettlementAccountOn extends FinancialDocumentActions {

	public SettlementAccountOn( DocumentFormAdapter form ) {
		super( form );
	}

	@Override
	protected void makeTransaction() throws SQLException {
		RegAccountsTransactions.SELF.move( conn, document.getChangelogSession(), document.getJavaDate( "date" ), document.getId(), "settlement_account_on",
				document.getInt( "legal_entity" ), document.getInt( "payer" ), document.getInt( "payer_type" ),
				document.getInt( "analytics" ), SchemaUtils.transformOffset( document.getInt( "analytics_type" ), "settlement_account_on", "analytics", "reg_accounts", "analytics" ),
				document.getInt( "analytics2" ), SchemaUtils.getOffset( "reg_accounts", "analytics2", "traveler_order_services" ),
				document.getBigDecimal( "amount" ).negate(), document.getInt( "curr" ), document.getBigDecimal( "equiv_amount" ).negate(), document.getInt( "equiv_curr" ) );
		// Runs after the register posting, so the invoice state is computed with this payment
		// already recorded.
		updateInvoiceState();
	}

	@Override
	protected void cancelTransaction() throws SQLException {
		// The base cancellation runs first, so the invoice state is recomputed with this payment
		// removed.
		super.cancelTransaction();
		updateInvoiceState();
	}

	private void updateInvoiceState() throws SQLException {
		int invoiceId = document.getInt( "invoice" );
		int orderId = document.getInt( "analytics" );
		// Both updates use the action's connection; the invoice and order ids are read from the
		// document.
		new InvoiceDao().updateState( invoiceId, conn );
		InvoiceBriefDao.updateInvoicesDigest( orderId, conn );
	}

}
