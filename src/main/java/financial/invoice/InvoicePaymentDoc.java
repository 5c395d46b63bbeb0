/*
 * Immutable value holding a payment document's id, kind (a bank transaction or a manual deposit
 * record), number, optional date and amount.
 */
package financial.invoice;

import common.base.Money;
import common.date.OptDate;

public class InvoicePaymentDoc {

  public enum Type {
    BankTransaction,
    ManualDepositRecord
  }
  public final int id;
  public final Type type;
  public final String number;
  public final OptDate date;
  public final Money amount;

  public InvoicePaymentDoc(int id, Type type, String number, OptDate date, Money amount) {
    this.id = id;
    this.type = type;
    this.number = number;
    this.date = date;
    this.amount = amount;
  }
}
