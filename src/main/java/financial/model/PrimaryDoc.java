/*
 * Primary accounting document, either an invoice, a supplier invoice or a refund, with its
 * amounts, currency ids and correspondent, order and order-service ids. withAmounts is the only
 * copy method and replaces just the two amounts. objectName maps the type to a name string, and
 * the is...() checks each compare the type with one constant.
 */
package financial.model;

import common.base.HasId;
import common.base.Money;

import java.time.LocalDate;

public class PrimaryDoc implements HasId {

    public enum Type {
        Invoice,
        SuppliersInvoice,
        Refund;
    }

    public final int id;
    public final String number;
    public final LocalDate date;
    public final Money amount;
    public final int currId;
    public final Money equivAmount;
    /**
     * Currency id of equivAmount.
     */
    public final int equivCurr;
    public final int corresponentId;
    public final int orderId;
    public final int orderServiceId;
    public final Type type;

    public PrimaryDoc(int id,
                      String number,
                      LocalDate date,
                      Type type,
                      Money amount,
                      int currId,
                      Money equivAmount,
                      int equivCurr,
                      int corresponentId,
                      int orderId,
                      int orderServiceId) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.type = type;
        this.amount = amount;
        this.currId = currId;
        this.equivAmount = equivAmount;
        this.equivCurr = equivCurr;
        this.corresponentId = corresponentId;
        this.orderId = orderId;
        this.orderServiceId = orderServiceId;
    }

    public PrimaryDoc withAmounts(Money amount, Money equivAmount) {
        // Keeps the id, number, date, type, currency ids and references unchanged.
        return new PrimaryDoc(id, number, date, type, amount, currId, equivAmount, equivCurr, corresponentId, orderId, orderServiceId);
    }

    @Override
    public int getId() {
        return id;
    }

    public String objectName() {
        // The two invoice names match those from AccountTransaction.primaryDocument; the final
        // empty string is reached only by a Type constant not listed in the switch.
        switch (type) {
            case Invoice:
                return "invoice";
            case SuppliersInvoice:
                return "supplier_invoice";
            case Refund:
                return "cashless_refund";
        }
        return "";
    }

    public boolean isInvoice() {
        return type == Type.Invoice;
    }

    public boolean isSupplierInvoice() {
        return type == Type.SuppliersInvoice;
    }

    public boolean isRefund() {
        return type == Type.Refund;
    }
}
