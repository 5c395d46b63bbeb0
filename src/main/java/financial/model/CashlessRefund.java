/*
 * Immutable record of a cashless refund to a corporate customer for an order. It holds the amount
 * in its currency, an equivalent amount in a second currency and an optional link to the bank
 * account transaction. The state is one of Active, Refunded or Removed, stored as ids 0, 1 and 2.
 * equalsTo compares content and leaves out the refund's own id.
 */
package financial.model;

import common.base.Currency;
import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.base.util.EnumUtils;

import core.model.User;

import customer.corporate.model.BaseCorporateCustomer;

import financial.Dict;

import java.time.LocalDate;
import java.util.Optional;

import tourism.model.LegalEntityBase;

public final class CashlessRefund implements Equivalence<CashlessRefund>, HasId {

    public enum State implements HasId {
        Active(0),
        Refunded(1),
        Removed(2);

        public final int id;
        public final String label;

        State(int id) {
            this.id = id;
            // The label is looked up once per constant, when the enum is initialised, through
            // EnumUtils and the financial dictionary; toString returns it.
            this.label = EnumUtils.getLabel(this, Dict.get());
        }

        public static State getById(int id) {
            // Passes Active as the fallback for an id that matches no constant.
            return EnumUtils.getById(id, values(), Active);
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public final int id;
    public final LocalDate date;
    public final State state;
    public final User author;
    public final LegalEntityBase legalEntity;
    public final BaseCorporateCustomer corporateCustomer;
    public final OrderRef order;
    public final String rationale;
    public final String paymentPurpose;
    public final Money amount;
    public final Currency curr;
    /**
     * The equivalent amount, expressed in equivCurr.
     */
    public final Money equivAmount;
    public final Currency equivCurr;
    /**
     * Empty when no bank account transaction is linked to the refund.
     */
    public final Optional<TransactionInfo> bankAccountTransaction;
    public final String comment;

    public CashlessRefund(int id,
                          LocalDate date,
                          State state,
                          User author,
                          LegalEntityBase legalEntity,
                          BaseCorporateCustomer corporateCustomer,
                          OrderRef order,
                          String rationale,
                          String paymentPurpose,
                          Money amount,
                          Currency curr,
                          Money equivAmount,
                          Currency equivCurr,
                          Optional<TransactionInfo> bankAccountTransaction,
                          String comment) {
        this.id = id;
        this.date = date;
        this.state = state;
        this.author = author;
        this.legalEntity = legalEntity;
        this.corporateCustomer = corporateCustomer;
        this.order = order;
        this.rationale = rationale;
        this.paymentPurpose = paymentPurpose;
        this.amount = amount;
        this.curr = curr;
        this.equivAmount = equivAmount;
        this.equivCurr = equivCurr;
        this.bankAccountTransaction = bankAccountTransaction;
        this.comment = comment;
    }

    @Override
    public boolean equalsTo(CashlessRefund o) {
        // State, legal entity and the linked transaction compare by id, the order by its id field
        // alone, and the remaining fields by eq.
        return EqChain.start()
                .eq(this.date, o.date)
                .eqId(this.state, o.state)
                .eq(this.author, o.author)
                .eqId(this.legalEntity, o.legalEntity)
                .eq(this.corporateCustomer, o.corporateCustomer)
                .eq(this.order.id, o.order.id)
                .eq(this.rationale, o.rationale)
                .eq(this.paymentPurpose, o.paymentPurpose)
                .eq(this.amount, o.amount)
                .eq(this.curr, o.curr)
                .eq(this.equivAmount, o.equivAmount)
                .eq(this.equivCurr, o.equivCurr)
                .eqOptId(this.bankAccountTransaction, o.bankAccountTransaction)
                .eq(this.comment, o.comment)
                .result();
    }

    @Override
    public int getId() {
        return id;
    }
}
