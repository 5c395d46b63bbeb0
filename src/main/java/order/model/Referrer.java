/*
 * Models a referrer, an id and name plus a commission rule, and computes the commission owed on an
 * amount. The nested CommissionType chooses between a fixed sum and a percentage. equalsTo
 * compares content and leaves the id out.
 */
package order.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.base.util.EnumUtils;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import order.Dict;

import common.base.IdName;

@SuppressWarnings("squid:S1206")
public final class Referrer extends IdName<Referrer> implements Equivalence<Referrer> {

    @RequiredArgsConstructor
    public static enum CommissionType implements HasId {
        Percent (1, "%"),
        Fixed   (2, Dict.$("fixedF")),
               ;

        @Getter public final int id;
        public final String label;

                              @Override public String toString() { return label; }
        /**
         * Gives a "%" suffix for display only when the type is Percent, and an empty string for
         * Fixed.
         */
        public String ifPercent()     { return this == Percent? "%" : ""; }
        
        public static CommissionType getById(int id) {
            // Resolves a stored numeric id (1 or 2) to a constant, passing Percent to
            // EnumUtils.getById as the value for the no-match case.
            return EnumUtils.getById(id, values(), Percent);
        }
    }
    
    public final CommissionType commissionType;
    public final Money commission;

    public Referrer(int id, String name, CommissionType commissionType, Money commission) {
        super(id, name);
        this.commissionType = commissionType;
        this.commission = commission;
    }
    /**
     * Chains through the two-argument constructor with id 0, so a name-only referrer also gets the
     * Fixed, zero-commission defaults.
     */
    public Referrer(String name)        { this(0, name); }
    public Referrer(int id, String name) {
        super(id, name);
        // With Fixed and Money.ZERO as defaults, calcCommission returns zero whatever amount it is
        // given.
        this.commissionType = CommissionType.Fixed;
        this.commission = Money.ZERO;
    }

    @Override
    public boolean equalsTo(Referrer o) {
        // The id is left out, so a saved and an unsaved referrer with the same name, type and
        // commission count as equivalent; types are compared by numeric id.
        return EqChain.start()
            .eq(name, o.name)
            .eq(commissionType.getId(), o.commissionType.getId())
            .eq(commission, o.commission)
            .result();
    }

    /**
     * Fixed returns the stored commission and ignores amount, so a fixed 500 stays 500 on any
     * order; Percent passes the stored commission to amount.percent as the rate.
     */
    public Money calcCommission(Money amount) {
        if (commissionType == CommissionType.Fixed)
            return commission;
        else
            return amount.percent(commission);
    }
}
