/*
 * Flat summary of a refund, with the currency, the customer and the order held as plain ids.
 * Equality uses only the INN, the payment purpose and the amount.
 */
package financial.model;

import common.base.EqChain;
import common.base.Money;

import java.util.Objects;

public class CashlessRefundInfo {

    public final int id;
    public final String inn;
    public final String paymentPurpose;
    public final Money amount;
    public final int currId;
    public final Money equiv;
    public final int equivCurrId;
    public final int corporateCustomerId;
    public final int orderId;

    public CashlessRefundInfo(int id, String inn, String paymentPurpose, Money amount, int currId, Money equiv, int equivCurrId, int corporateCustomerId, int orderId) {
        this.id = id;
        this.inn = inn;
        this.paymentPurpose = paymentPurpose;
        this.amount = amount;
        this.currId = currId;
        this.equiv = equiv;
        this.equivCurrId = equivCurrId;
        this.corporateCustomerId = corporateCustomerId;
        this.orderId = orderId;
    }

    @Override
    public int hashCode() {
        // The hash covers only inn and paymentPurpose, a subset of the fields equals compares, so
        // equal objects always hash alike. Refunds that differ only in amount share a bucket and
        // are told apart by equals.
        return Objects.hash(inn, paymentPurpose);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CashlessRefundInfo)) {
            return false;
        }
        CashlessRefundInfo info = (CashlessRefundInfo) o;
        return EqChain.start()
                .eq(this.inn, info.inn)
                .eq(this.paymentPurpose, info.paymentPurpose)
                .eq(this.amount, info.amount)
                .result();
    }
}
