/*
 * Holds the stored settings of one numerator row, including its last counter value, as immutable
 * public fields. Equality compares the settings and the counter value, and hashing uses the same
 * values plus the object name.
 */
package tourism.conf.numerator;

import com.google.common.base.Objects;

public class NumeratorData {

    public final int id;
    public final String object;
    public final Numerator.Mode mode;
    public final String pattern;
    public final int lastCounterValue;
    public final Numerator.CounterReset counterReset;
    public final boolean generateManually;

    public NumeratorData(int id, String object, Numerator.Mode mode, String pattern, int lastCounterValue,
                         Numerator.CounterReset counterReset, boolean generateManually) {
        this.id = id;
        this.object = object;
        this.counterReset = counterReset;
        this.mode = mode;
        this.pattern = pattern;
        this.lastCounterValue = lastCounterValue;
        this.generateManually = generateManually;
    }

    /**
     * Compares mode, reset rule, pattern, manual flag and counter value; id and object are not
     * part of the comparison, and pattern must be non-null on the argument for the call to return
     * normally.
     */
    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof NumeratorData) {
            NumeratorData other = (NumeratorData) obj;
            return other.mode == mode && other.counterReset == counterReset &&
                other.pattern.equals(pattern) &&
                other.generateManually == generateManually &&
                other.lastCounterValue == lastCounterValue;
        } else {
            return false;
        }
    }

    /**
     * Hashes object, mode, pattern, counter value and reset rule; the manual flag does not take
     * part.
     */
    @Override public int hashCode() {
        return Objects.hashCode(object, mode, pattern, lastCounterValue, counterReset);
    }
}
