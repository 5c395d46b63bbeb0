/*
 * Pairs a BigDecimal amount with its currency. subtract returns a new value in this currency and
 * requires equal currency ids, throwing IllegalArgumentException otherwise.
 */
package core.financial;

import com.google.common.base.Preconditions;

import common.base.Currency;
import common.base.Money;

import java.math.BigDecimal;

public class DecimalAmount {
    public final BigDecimal amount;
    public final Currency curr;

    /**
     * Builds the currency from its name and id through Currency.get.
     */
    public static DecimalAmount create(BigDecimal amount, int id, String name) {
        return new DecimalAmount(amount, Currency.get(name, id));
    }

    public DecimalAmount(BigDecimal amount, Currency curr) {
        this.amount = amount;
        this.curr = curr;
    }

    public boolean isZero() {
        return BigDecimal.ZERO.compareTo(amount) == 0;
    }

    @Override
    public String toString() {
        // Formats the amount through Money, then appends the currency code after a space.
        return Money.valueOf(amount).format() + " " + curr.code;
    }

    public DecimalAmount subtract(DecimalAmount am) {
        Preconditions.checkArgument(am.curr.getId() == curr.getId());
        return new DecimalAmount(amount.subtract(am.amount), curr);
    }
}
