/*
 * Sets up the invoice list table and supplies the adapter that reads each cell from a BaseInvoice.
 * The column names given to column must match the case labels in the adapter exactly. A name the
 * adapter does not know yields null, so the cell stays blank.
 */
package financial.invoice;

import common.base.Money;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;

import financial.Dict;

import java.time.LocalDate;

public class InvoiceTableUtils {

  public static void initInvoiceColumns(MyTable<BaseInvoice> table) {
    table
      .column("number", String.class, Dict.$("number")).center().width(100)
      .column("date", LocalDate.class, Dict.$("date")).width(70)
      .column("state", String.class, Dict.$("state")).width(90)
      .column("buyer", String.class, Dict.$("buyer")).width(200)
      .column("order", String.class, Dict.$("order")).width(65)
      .column("due_date", OptDate.class, Dict.$("dueDateAbbr")).width(60)
      .column("amount", Money.class, Dict.$("amount")).width(80)
      .column("comment", String.class, Dict.$("comment"));
  }

  public static ColumnValueAdapter<BaseInvoice> columnValueAdapter() {
    return (invoice, columnName) -> {
      switch (columnName) {
        case "number": return invoice.number;
        case "date": return invoice.date;
        case "buyer": return invoice.buyer;
        // The order number is passed first and the numeric order id as text second, so the id is
        // only shown when firstNonEmpty passes over the number.
        case "order": return StringUtils.firstNonEmpty(invoice.orderNumber, String.valueOf(invoice.orderId));
        case "amount": return invoice.amount;
        case "state": return invoice.state;
        case "due_date": return invoice.dueDate;
        case "comment": return invoice.comment;
        default: return null;
      }
    };
  }
}
