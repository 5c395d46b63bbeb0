/*
 * Handles a bank-transfer payment document. On transaction it moves the amount through
 * RegAccountsTransactions under the settlement_account_off type, marks the supplier invoices
 * linked to this document as Paid and refreshes the order's invoice digest. On cancellation it
 * runs the base cancel, returns this document's bank-transfer invoices to Billed, unlinks them and
 * refreshes the digest again. Both methods use the inherited conn and document.
 */
package financial.payment;

import document.DocumentFormAdapter;

import financial.FinancialDocumentActions;
import financial.PaymentForm;
import financial.RegAccountsTransactions;
import financial.invoice.Invoice;

import java.sql.SQLException;

import order.dao.InvoiceBriefDao;

import schema.SchemaUtils;

import util.sql.SqlUpdate;

public class SettlementAccountOff extends FinancialDocumentActions {
    public SettlementAccountOff(DocumentFormAdapter form) {
        super(form);
    }

    @Override
    protected void makeTransaction() throws SQLException {
        // The recipient type is always passed as 0. analytics2 gets the fixed
        // traveler_order_services offset, as in RKO.
        RegAccountsTransactions.SELF.move(conn, document.getChangelogSession(), document.getJavaDate("date"), document.getId(), "settlement_account_off",
                document.getInt("legal_entity"),
                document.getInt("recipient"), 0, // тип получателя нулевой
                document.getInt("analytics"), SchemaUtils.transformOffset(document.getInt("analytics_type"), "settlement_account_off", "analytics", "reg_accounts", "analytics"),
                document.getInt("analytics2"), SchemaUtils.getOffset("reg_accounts", "analytics2", "traveler_order_services"),
                document.getBigDecimal("amount"), document.getInt("curr"), document.getBigDecimal("equiv_amount"), document.getInt("equiv_curr"));

        // Marks every supplier invoice pointing at this document as Paid, with no payment-method
        // condition. The cancel step, by contrast, limits its reset to BankTransfer.
        SqlUpdate update = new SqlUpdate("supplier_invoice", conn);
        update.set("state", Invoice.State.Paid);
        update.condition("payment_document", document.getId());
        update.update();

        InvoiceBriefDao.updateSupplierInvoicesDigest(document.getInt("analytics"), conn);
    }

    @Override
    protected void cancelTransaction() throws SQLException {
        super.cancelTransaction();
        SqlUpdate update = new SqlUpdate("supplier_invoice", conn);
        update.set("state", Invoice.State.Billed);
        update.set("payment_document", 0);
        // Only bank-transfer invoices are reset here; RKO does the same for cash invoices.
        update.condition("payment_method", PaymentForm.BankTransfer);
        update.condition("payment_document", document.getId());
        update.update();

        InvoiceBriefDao.updateSupplierInvoicesDigest(document.getInt("analytics"), conn);
    }
}
