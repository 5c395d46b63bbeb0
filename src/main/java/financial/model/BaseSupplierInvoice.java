/*
 * Core of a supplier invoice: its number, optional date, state and optional due date. Equivalence
 * ignores the id and compares the state by its id.
 */
package financial.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.date.OptDate;

import financial.invoice.Invoice;

public class BaseSupplierInvoice implements HasId, Equivalence<BaseSupplierInvoice> {

    public final int id;
    public final String number;
    public final OptDate date;
    public final Invoice.State state;
    public final OptDate dueDate;

    public BaseSupplierInvoice(int id, String number, OptDate date, Invoice.State state, OptDate dueDate) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.state = state;
        this.dueDate = dueDate;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean equalsTo(BaseSupplierInvoice o) {
        return EqChain.start()
                .eq(this.number, o.number)
                .eq(this.date, o.date)
                .eqId(this.state, o.state)
                .eq(this.dueDate, o.dueDate)
                .result();
    }

    public boolean isDue() {
        // The invoice is due when a due date is set and falls on or before today; without a due
        // date it is never due.
        return dueDate.isPresent() && dueDate.compareTo(OptDate.today()) <= 0;
    }
}
