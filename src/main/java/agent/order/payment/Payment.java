/*
 * Holds one payment: its date, amount and currency, the equivalent in a second currency, a
 * description, the source document's name and id, and a cancelled flag. Fields are public and
 * final, and the constructors assign them without checks.
 */
package agent.order.payment;

import common.base.Currency;

import java.math.BigDecimal;
import java.util.Date;

public final class Payment {
    public final Date date;
    public final BigDecimal amount;
    public final Currency curr;
    public final BigDecimal equivAmount;
    public final Currency equivCurr;
    public final String description;
    public final String documentName;
    public final int documentId;
    public final boolean cancelled;

    /**
     * In both constructors the description comes second, before the amount. This form delegates
     * with cancelled set to false.
     */
    public Payment(final Date date, final String description, final BigDecimal amount, final Currency curr,
                   final BigDecimal equivAmount, Currency equivCurr, final String documentName, final int documentId) {
        this(date, description, amount, curr, equivAmount, equivCurr, documentName, documentId, false);
    }

    public Payment(final Date date, final String description, final BigDecimal amount, final Currency curr,
                   final BigDecimal equivAmount, Currency equivCurr, final String documentName, final int documentId,
                   boolean cancelled) {
        this.date = date;
        this.description = description;
        this.amount = amount;
        this.curr = curr;
        this.equivAmount = equivAmount;
        this.equivCurr = equivCurr;
        this.documentName = documentName;
        this.documentId = documentId;
        this.cancelled = cancelled;
    }

}
