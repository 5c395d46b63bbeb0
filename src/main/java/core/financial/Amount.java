/*
 * Pairs a Money value with its currency in final fields; isZero compares against Money.ZERO, and
 * add returns a new sum, rejecting a different currency with IllegalArgumentException.
 */
package core.financial;

import com.google.common.base.Preconditions;

import common.base.Currency;
import common.base.Money;

public class Amount {
    public final Money amount;
    public final Currency curr;

    public Amount(Money amount, Currency curr) {
        this.amount = amount;
        this.curr = curr;
    }

    public boolean isZero() {
        return Money.ZERO.compareTo(amount) == 0;
    }

    public Amount add(Amount am) {
        Preconditions.checkArgument(am.curr.equals(curr));
        return new Amount(amount.add(am.amount), curr);
    }
}
