/*
 * Holds either an invoice (left) or a cashless refund (right) as one row and gives uniform
 * accessors for both. Each accessor branches on isInvoice and uses a default where a refund has no
 * matching field.
 */
package order.payment;

import common.base.Either;
import common.base.Money;
import common.date.OptDate;

import customer.corporate.model.BaseCorporateCustomer;

import financial.invoice.BaseInvoice;
import financial.model.CashlessRefund;

import java.time.LocalDate;

public class InvoiceRow {

    public final Either<BaseInvoice, CashlessRefund> value;

    public InvoiceRow(BaseInvoice invoice) {
        value = Either.left(invoice);
    }

    public InvoiceRow(CashlessRefund refund) {
        value = Either.right(refund);
    }

    public boolean isInvoice() {
        return value.isLeft();
    }

    public BaseInvoice invoice() {
        return value.getLeft();
    }

    public CashlessRefund refund() {
        return value.getRight();
    }

    public String number() {
        // Refunds have no number and show an empty string.
        return isInvoice() ? invoice().number : "";
    }

    public LocalDate date() {
        return isInvoice() ? invoice().date : refund().date;
    }

    public String buyer() {
        // A refund's corporate customer is cast to BaseCorporateCustomer to read its name, so any
        // other customer type throws ClassCastException.
        return isInvoice() ? invoice().buyer
                : ((BaseCorporateCustomer) refund().corporateCustomer).name;
    }

    public Money amount() {
        // Refund amounts are negated so they carry the opposite sign to invoices; a refund of 100
        // shows as -100.
        return isInvoice() ? invoice().amount : refund().amount.negate();
    }

    public String state() {
        return isInvoice() ? invoice().state.toString() : refund().state.toString();
    }

    public OptDate dueDate() {
        // Refunds have no due date and return OptDate.noDate().
        return isInvoice() ? invoice().dueDate : OptDate.noDate();
    }

    public String comment() {
        return isInvoice() ? invoice().comment : refund().comment;
    }
}
