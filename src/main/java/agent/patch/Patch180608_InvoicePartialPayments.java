/*
 * Copies each invoice's bank_account_transaction reference into the
 * bank_account_transaction_invoices link table. Pairs that already have a link row are skipped,
 * and the missing ones are inserted in one batch with the changelog disabled. Nothing happens when
 * bank_account_transaction has no invoice column.
 */
package agent.patch;

import com.google.common.collect.Lists;

import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch180608_InvoicePartialPayments extends Patch {

  @Override
  public void run() throws SQLException {
    if (!conn.hasColumn("bank_account_transaction", "invoice")) {
      return;
    }

    List<InvTrans> transes = getInvoicesWithBankTransactions();
    List<InvTrans> toInsert = Lists.newArrayList();
    for(InvTrans trans : transes) {
      SqlSelect sql = new SqlSelect("bank_account_transaction_invoices", conn);
      sql.select("id");
      sql.condition("invoice", trans.invoiceId);
      sql.condition("bank_account_transaction", trans.transId);
      // The existence check runs once per invoice, so running the patch again inserts no duplicate
      // links.
      if (sql.isEmpty()) {
        toInsert.add(trans);
      }
    }

    if (!toInsert.isEmpty()) {
      SqlUpdate sql = new SqlUpdate("bank_account_transaction_invoices", conn).disableChangelog();
      for (InvTrans trans : toInsert) {
        sql.set("invoice", trans.invoiceId);
        sql.set("bank_account_transaction", trans.transId);
        sql.addBatch();
      }
      log("Inserted %d transaction to invoice links", sql.insert());
    }
  }

  private List<InvTrans> getInvoicesWithBankTransactions() throws SQLException {
    SqlSelect sql = new SqlSelect("invoice", conn);
    sql.select("id");
    sql.select("bank_account_transaction");
    // Invoices whose transaction is 0 have no linked transaction and are never loaded.
    sql.not("bank_account_transaction", 0);
    return sql.fetch(row -> new InvTrans(row.getInt("id"), row.getInt("bank_account_transaction")));
  }

  /**
   * Pairs an invoice id with the bank transaction id read from that invoice's row.
   */
  private static class InvTrans {

    public InvTrans(int invoiceId, int transId) {
      this.invoiceId = invoiceId;
      this.transId = transId;
    }

    public final int invoiceId;

    public final int transId;
  }
}
