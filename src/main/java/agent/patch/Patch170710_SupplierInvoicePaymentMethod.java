/*
 * Marks paid supplier invoices that have a payment document but a payment_method of 0 as paid by
 * bank transfer. It does this in one bulk update and logs how many rows changed.
 */
package agent.patch;

import financial.PaymentForm;
import financial.invoice.Invoice;

import java.sql.SQLException;

import patch.Patch;

import util.Log;
import util.sql.SqlUpdate;

public class Patch170710_SupplierInvoicePaymentMethod extends Patch {

  @Override
  public void run() throws SQLException {
    SqlUpdate table = new SqlUpdate("supplier_invoice", conn);
    table.set("payment_method", PaymentForm.BankTransfer);
    table.condition("payment_method", 0);
    table.not("payment_document", 0);
    table.condition("state", Invoice.State.Paid);
    int count = table.update();
    Log.info("Updated " + count + " supplier invoices",
        Patch170710_SupplierInvoicePaymentMethod.class);
  }
}
