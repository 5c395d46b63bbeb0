/*
 * Money stores a decimal amount as a long unscaled value and a byte scale, so the value is
 * unscaled × 10^-scale, and builds parsing, arithmetic, rounding, comparison and locale-aware
 * formatting on that pair. Operations return a Money rather than changing the receiver. Only a
 * lazily computed digit count and the last formatted string are cached per instance. Addition,
 * multiplication and division keep unscaled values within 18 digits, either by proving a long
 * result cannot overflow or by rounding operands first. Division and rescaling go through
 * divideAndRound, which applies the RoundingMode. The static methods at the end time these
 * operations against BigDecimal and print the elapsed milliseconds.
 */
package common.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import common.base.util.Stopwatch;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Optional;

/**
 * Equality and ordering are by numeric value, not by representation: 1.50 (150, scale 2) equals
 * and compares equal to 1.5 (15, scale 1), because equals strips trailing zeros and compareTo
 * rescales when scales differ.
 */
public final class Money implements Comparable<Money> {

    /**
     * Digits of the amount with the decimal point removed; 12.34 is held as 1234 with scale 2.
     */
    public final long unscaled;
    /**
     * Number of digits after the point; a negative scale multiplies instead, so unscaled 5 with
     * scale -2 is 500. The byte type bounds it to [-128, 127], which checkScale enforces for int
     * inputs.
     */
    public final byte scale;

    /**
     * Powers of ten indexed by exponent, from 10^0 to 10^18; 10^18 is the largest power of ten
     * that fits in a long, so this bounds every rescale.
     */
    private static long[] TEN_POWERS = new long[]{
            1L, 10L, 100L, 1000L, 10000L, 100000L,
            1000000L, 10000000L, 100000000L, 1000000000L,
            10000000000L, 100000000000L, 1000000000000L, 10000000000000L,
            100000000000000L, 1000000000000000L, 10000000000000000L,
            100000000000000000L, 1000000000000000000L};

    private static int TEN_POWERS_LENGTH = TEN_POWERS.length;
    /**
     * divideAndRound uses these bounds to decide whether doubling a remainder can overflow a long.
     */
    private static final long HALF_LONG_MAX_VALUE = Long.MAX_VALUE / 2;
    private static final long HALF_LONG_MIN_VALUE = Long.MIN_VALUE / 2;
    public static final int MAX_SCALE = Byte.MAX_VALUE;
    public static final int MIN_SCALE = Byte.MIN_VALUE;
    /**
     * Digit limit for unscaled values used by parsing, sum, multiply and rescaling; any 18-digit
     * number is below Long.MAX_VALUE.
     */
    private static int MAX_DIGIT_COUNT = 18;
    /**
     * Lowest scale sum may round to, and the threshold used by checkMultiplicationAccuracy.
     */
    private static int SCALE_ACCURACY = 4;

    public static final Money ZERO = new Money(0);
    public static final Money ONE = new Money(1);
    public static final Money TWO = new Money(2);
    public static final Money THREE = new Money(3);
    public static final Money HUNDRED = new Money(100);
    /**
     * Cached digit count of unscaled; 0 means not yet computed, since every value, zero included,
     * has at least one digit. Being volatile, a count stored by one thread is visible to others.
     */
    private volatile int precision;
    private static final byte STANDARD_PRECISION = 4;
    /**
     * These three fields remember the last plain format call, keyed by scale and the cut flag, so
     * a repeated call returns the stored string.
     */
    private Integer cachedFormatPrecision;
    private String cachedFormatted;
    private Boolean cachedFractionalZeroCut;

    /**
     * The int scale goes through checkScale, so values outside the byte range throw
     * ArithmeticException rather than wrapping.
     */
    public Money(long unscaled, int scale) {
        this.unscaled = unscaled;
        this.scale = checkScale(scale);
    }

    public Money(int unscaled) {
        this.unscaled = (long) unscaled;
        this.scale = 0;
    }

    public Money(long unscaled) {
        this.unscaled = unscaled;
        this.scale = 0;
    }

    /**
     * Scales above 4 are rounded HALF_UP to 4, for example 1.23456 becomes 12346 at scale 4;
     * smaller or negative scales are kept as they are after the range check.
     */
    public Money(BigDecimal bigDecimal) {
        if (bigDecimal.scale() > STANDARD_PRECISION) {
            BigDecimal withstandardPrecision = bigDecimal.setScale(STANDARD_PRECISION, RoundingMode.HALF_UP);
            this.unscaled = withstandardPrecision.unscaledValue().longValue();
            this.scale = STANDARD_PRECISION;
        } else {
            this.unscaled = bigDecimal.unscaledValue().longValue();
            this.scale = (byte) checkScale(bigDecimal.scale());
        }
    }

    /**
     * Taking a byte scale skips checkScale, because a byte is already in range; new Money(long,
     * byte) calls resolve here instead of to the int overload.
     */
    private Money(long unscaled, byte scale) {
        this.unscaled = unscaled;
        this.scale = scale;
    }

    /**
     * The fallback is returned whenever parsing fails, and it may itself be null.
     */
    public static Money parse(String string, Money defaultValue) {
        Optional<Money> money = tryParse(string);
        return money.orElse(defaultValue);
    }

    /**
     * Only IllegalArgumentException is turned into an empty Optional; that is what the string
     * constructor throws for bad input.
     */
    public static Optional<Money> tryParse(String string) {
        try {
            Money money = new Money(string);
            return Optional.of(money);
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    /**
     * Accepts digits, one decimal point, an optional leading sign, and spaces or grouping
     * separators anywhere. For example "-1 234,50" reads as unscaled -123450 with scale 2, which
     * is -1234.50. The local precision counts digits from the first nonzero one and is capped at
     * 18.
     */
    public Money(String string) {
        if (string == null || "".equals(string))
            throw new IllegalArgumentException("Value must not be empty string");
        long unscaled = 0;
        int scale = 0;
        byte sign = 1;
        int precision = 0;
        boolean minus = false;
        boolean wasDot = false;
        boolean zeroAsFirstValue = false;
        // Commas become dots before the loop, so a comma is read as a decimal point even when the
        // default locale uses ',' for grouping.
        string = string.replace(",", ".");
        string = string.replace(',', '.');
        // The grouping separator of the default locale is skipped wherever it appears.
        char groupingSeparator = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        for (int i = 0; i < string.length(); i++) {

            char c = string.charAt(i);
            if (c == ' ' || c == groupingSeparator) {
                continue;
            }
            if (c == '.') {
                if (wasDot)
                    throw new IllegalArgumentException("Two dots in string");
                wasDot = true;
                if (unscaled == 0)
                    precision = 0;
                continue;
            }
            // A sign is allowed only before the point and while unscaled is still 0, so leading
            // zeros such as "0-5" still let it through.
            if (c == '-') {
                if (wasDot || minus || unscaled != 0)
                    throw new IllegalArgumentException("Minus must be first valuable symbol");
                minus = true;
                sign = -1;
                continue;
            }
            // A plus sets the same flag as a minus, so any second sign is rejected; sign stays 1.
            if (c == '+') {
                if (wasDot || minus || unscaled != 0)
                    throw new IllegalArgumentException("Plus must be first valuable symbol");
                minus = true;
                continue;
            }
            if (!(c >= '0' && c <= '9'))
                throw new IllegalArgumentException("Invalid money value in string");

            // The check runs before the digit is added, so a 19th counted digit throws.
            if (precision == MAX_DIGIT_COUNT)
                throw new IllegalArgumentException("Input string length is more than max digit count");
            int digit = c - zeroCode;

            // Zeros before the first nonzero digit are not counted but record that a digit was
            // seen: "007" gives precision 1, while "100" gives 3.
            boolean isZero = unscaled == 0 && digit == 0;
            unscaled = unscaled * 10 + digit;
            if (isZero) zeroAsFirstValue = true;
            else precision++;
            // Every digit after the point raises the scale, leading zeros included: "0.05" becomes
            // unscaled 5 with scale 2.
            if (wasDot)
                scale++;
        }
        // Input made only of signs, spaces, separators or a point throws here. "0" passes because
        // it set zeroAsFirstValue.
        if (precision == 0 && !zeroAsFirstValue) {
            throw new IllegalArgumentException("No digits");
        }
        this.unscaled = unscaled * sign;
        this.scale = (byte) scale;
        // For an all-zero input this stores 0, so precision() will compute the count later.
        this.precision = precision;
    }

    /**
     * Subtracting this character code from a digit character gives the digit's value.
     */
    private static int zeroCode = '0';

    public static Money zero() {
        return ZERO;
    }

    /**
     * Equal scales allow a direct comparison of unscaled values. Otherwise both sides are
     * compacted first: 150 at scale 2 and 15 at scale 1 both compact to 15 at scale 1, so they are
     * equal.
     */
    @Override
    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        if (!(another instanceof Money)) {
            return false;
        }
        Money anotherMoney = (Money) another;
        if (scale == anotherMoney.scale)
            return unscaled == anotherMoney.unscaled;
        Money thisCompact = this.compact();
        Money anotherCompact = anotherMoney.compact();
        return thisCompact.scale == anotherCompact.scale && thisCompact.unscaled == anotherCompact.unscaled;
    }

    /**
     * A value equal to zero or one comes back as the BigDecimal constant with scale 0, so 0.00
     * loses its scale. Other values keep theirs through valueOf(unscaled, scale).
     */
    public BigDecimal toBigDecimal() {
        if (ZERO.equals(this))
            return BigDecimal.ZERO;
        if (ONE.equals(this)) {
            return BigDecimal.ONE;
        }
        return BigDecimal.valueOf(unscaled, scale);
    }

    public Money negate() {
        return new Money(-unscaled, this.scale);
    }

    /**
     * When one operand equals zero the other is returned as it is. Scales 0 to 4 with magnitudes
     * under 10^12 go to fastAdd: rescaling multiplies by at most 10^4, giving less than 10^16, and
     * the sum stays below 2×10^16, far inside a long.
     */
    public Money add(Money m2) {
        if (m2 == ZERO || ZERO.equals(m2))
            return this;
        if (this == ZERO || ZERO.equals(this))
            return m2;
        if (true && scale >= 0 && scale <= STANDARD_PRECISION && m2.scale >= 0 && m2.scale <= STANDARD_PRECISION) {
            long MAX_FAST_VALUE = 1_000_000_000_000L;
            if (Math.abs(this.unscaled) >= MAX_FAST_VALUE || Math.abs(m2.unscaled) >= MAX_FAST_VALUE) {
                return sum(this, m2);
            } else {
                return fastAdd(m2);
            }
        } else {
            return sum(this, m2);
        }
    }


    /**
     * Rescales both sides to the larger scale without the digit check and adds. For example
     * 1000.250 (1000250, scale 3) plus 2000.75 (200075, scale 2) gives 1000250 + 2000750 = 3001000
     * at scale 3.
     */
    private Money fastAdd(Money adding) {
        if (this.scale == adding.scale) {
            return new Money(this.unscaled + adding.unscaled, this.scale);
        } else {
            byte maxScale = max(scale, adding.scale);
            long first = this.rescaleMagnitude(maxScale, RoundingMode.UNNECESSARY, false);
            long second = adding.rescaleMagnitude(maxScale, RoundingMode.UNNECESSARY, false);
            return new Money(first + second, maxScale);
        }
    }

    /**
     * The recursive swap makes m1 the operand with the larger scale. maxPrecision is the highest
     * scale m2 can be raised to while staying within 18 digits. With m2 a 14-digit integer and m1
     * at scale 6, maxPrecision is 0 + 18 - 14 = 4, so both are rounded HALF_UP to scale 4. If the
     * scales allow it, m2 is raised to m1's scale instead.
     */
    @SuppressWarnings("Duplicates")
    private Money sum(Money m1, Money m2) {
        Money unscaledSum;
        if (m1.scale < m2.scale) {
            return sum(m2, m1);
        }
        long f1;
        long f2;
        byte scale = m1.scale;
        if (m1.scale == m2.scale) {
            f1 = m1.unscaled;
            f2 = m2.unscaled;
        } else {
            int maxPrecision = m2.scale + MAX_DIGIT_COUNT - m2.precision();
            if (m1.scale > maxPrecision) {
                // Rounding below scale 4 is refused with ArithmeticException rather than dropping
                // more cents.
                scale = checkScaleAndAccuracy(maxPrecision);
                m1 = m1.round(scale, RoundingMode.HALF_UP);
                m2 = m2.round(scale, RoundingMode.HALF_UP);
                f1 = m1.unscaled;
                f2 = m2.unscaled;
            } else {
                scale = m1.scale;
                f1 = m1.unscaled;
                f2 = m2.rescaleMagnitude(m1.scale, RoundingMode.HALF_UP);
            }
        }
        unscaledSum = new Money(f1 + f2, scale);
        // Two 18-digit values can sum to 19 digits, which still fits in a long. Above scale 4 the
        // sum is rounded one place; at scale 4 or less it throws.
        if (unscaledSum.precision() > MAX_DIGIT_COUNT) {
            if (scale <= SCALE_ACCURACY) {
                throw new ArithmeticException("Sum overflow");
            } else {
                unscaledSum = unscaledSum.round(scale - 1, RoundingMode.HALF_UP);
            }
        }
        return unscaledSum;
    }

    /**
     * Subtraction is addition of the negated operand, so it follows the same fast and rounding
     * paths.
     */
    public Money subtract(Money m2) {
        return this.add(m2.negate());
    }

    /**
     * The public entry adds back the error that operand rounding introduces.
     */
    public Money multiply(Money m2) {
        return multiply(m2, true);
    }

    /**
     * A p-digit value times a q-digit value is below 10^(p+q), so with p + q at most 18 the long
     * product is exact. Scales add: 1.5 (15, 1) × 2.25 (225, 2) gives 3375 at scale 3. Larger
     * combinations are rounded first.
     */
    private Money multiply(Money m2, boolean useAdding) {
        Money result;
        if (this.precision() + m2.precision() <= MAX_DIGIT_COUNT) {
            result = new Money(this.unscaled * m2.unscaled, this.scale + m2.scale);
        } else {
            result = this.multiplyWithRounding(this, m2, useAdding);
        }
        return result;
    }

    /**
     * Orders the operands so m1 has more digits, then finds how many digits the pair exceeds 18
     * by. If the digit gap between them covers that excess, only m1 is rounded: 15 and 6 digits
     * exceed by 3, so m1 loses 3 places. Otherwise m1 first loses the gap and the rest is split
     * between them: two 12-digit values exceed by 6, so each loses 3 places.
     */
    private Money multiplyWithRounding(Money m1, Money m2, boolean useAdding) {
        if (m1.precision() < m2.precision()) {
            return multiplyWithRounding(m2, m1, useAdding);
        }
        Money addingMoney = null;

        byte m1Scale = m1.scale;
        byte m2Scale = m2.scale;
        int scaleOptPrecision = m1.precision() + m2.precision() - MAX_DIGIT_COUNT;
        Money mRounded1;
        Money mRounded2;
        int yOverflow = m1.precision() - m2.precision();
        if (yOverflow >= scaleOptPrecision) {
            // The copy keeps the unrounded value for computing the rounding error later.
            Money firstBeforeRound = m1.copy();

            mRounded1 = m1.round(m1.scale - scaleOptPrecision, RoundingMode.HALF_UP);
            if (useAdding) {
                // The error term is (original - rounded) × other operand, multiplied with
                // useAdding false so it does not trigger another round of correction, then rounded
                // to the product's scale so it can be added.
                Money firstBeforeSubtracting = firstBeforeRound.subtract(mRounded1);
                Money firstErrorMargin = firstBeforeSubtracting.multiply(m2, false);
                addingMoney = firstErrorMargin.round(mRounded1.scale + m2.scale, RoundingMode.HALF_UP);
            }
            m1 = mRounded1;
        } else {
            int scaleOverflow = scaleOptPrecision - yOverflow;
            int scaleOptM1 = scaleOverflow / 2;
            int scaleOptM2 = scaleOverflow - scaleOptM1;
            Money firstBeforeRound = m1.copy();
            Money secondBeforeRound = m2.copy();

            mRounded1 = m1.round(m1.scale - (yOverflow + scaleOptM1), RoundingMode.HALF_UP);
            mRounded2 = m2.round(m2.scale - scaleOptM2, RoundingMode.HALF_UP);
            if (useAdding) {
                // Each operand's rounding error is multiplied by the other's rounded value; the
                // two terms are summed and rounded to the final product's scale.
                final Money firstErrorMargin = getAdding(firstBeforeRound.subtract(mRounded1), mRounded2);
                final Money secondErrorMargin = getAdding(secondBeforeRound.subtract(mRounded2), mRounded1);
                addingMoney = firstErrorMargin.add(secondErrorMargin).round(mRounded1.scale + mRounded2.scale, RoundingMode.HALF_UP);
            }
            m1 = mRounded1;
            m2 = mRounded2;
        }

        // Compares the scales after rounding with the originals saved before it.
        checkMultiplicationAccuracy(m1.scale, m1Scale, m2.scale, m2Scale);
        Money multiplied = new Money(m1.unscaled * m2.unscaled, m1.scale + m2.scale);
        // Adds the error terms back; a product from the uncorrected branch is returned as
        // computed.
        return useAdding ? multiplied.add(addingMoney) : multiplied;
    }

    /**
     * Passing false stops the error term from computing error terms of its own.
     */
    private Money getAdding(Money first, Money second) {
        return first.multiply(second, false);
    }

    /**
     * Passes when neither operand lost scale, or when the rounded scales add up to at least 3.
     * Otherwise the product would keep fewer than 3 decimal places, and it throws
     * ArithmeticException.
     */
    private void checkMultiplicationAccuracy(int usedScale1, int originScale1, int usedScale2, int originScale2) {
        if (usedScale1 >= originScale1 && usedScale2 >= originScale2 || usedScale1 + usedScale2 + 2 > SCALE_ACCURACY) {
            return;
        }
        throw new ArithmeticException("We lost money!!!");
    }

    /**
     * Normalizes so that the integer quotient has the requested scale, then rounds it. For 10 / 3
     * at scale 2 the dividend becomes 1000, and 1000 / 3 = 333 with remainder 1; under HALF_UP,
     * 2×1 < 3, so the result is 3.33.
     */
    public Money divide(Money divisor, int scale, RoundingMode roundingMode) {
        long[] longs = getNormalizedUnscaled(this, divisor, scale);
        return divideAndRound(longs[0], longs[1], scale, roundingMode);
    }

    /**
     * Makes dividend scale minus divisor scale equal to the target scale, either by raising the
     * dividend's scale (with the 18-digit check) or by moving the divisor to m1.scale - scale.
     * UNNECESSARY makes a rescale that would drop nonzero digits throw. For 1.25 at scale 0
     * divided by 1, the divisor becomes 100.
     */
    private long[] getNormalizedUnscaled(Money m1, Money m2, int scale) {
        long divident = m1.unscaled;
        long divisor = m2.unscaled;
        if (m1.scale < scale + m2.scale) {
            divident = m1.rescaleMagnitude(checkScale(scale + m2.scale), RoundingMode.UNNECESSARY);
        } else {
            divisor = m2.rescaleMagnitude(checkScale(m1.scale - scale), RoundingMode.UNNECESSARY);
        }
        return new long[]{divident, divisor};
    }

    /**
     * A zero divisor throws, and a divisor equal to one returns this. Negative scales are removed
     * first. An exact quotient keeps the larger operand scale: 6 / 2 gives 3. Otherwise the result
     * gets up to 18 places minus the divisor's scale, reduced by the dividend's digits if needed.
     * For 1 / 3 this is 17 places, so 10^17 / 3 rounds to 0.33333333333333333.
     */
    @SuppressWarnings("Duplicates")
    public Money divide(Money divisor) {
        if (divisor.unscaled == 0) {
            throw new ArithmeticException("Division by zero");
        }
        if (divisor != ONE && !divisor.equals(ONE)) {
            Money first = this;
            Money second = divisor;
            first = getRidOfNegativeScale(first);
            second = getRidOfNegativeScale(second);
            int scale = max(first.scale, second.scale);
            if (scale < 0) scale = 0;
            long[] longs = getNormalizedUnscaled(first, second, scale);
            if (longs[0] % longs[1] == 0) {
                return new Money(longs[0] / longs[1], (byte) scale);

            } else {
                int additionalScale = MAX_DIGIT_COUNT;
                if (second.scale > 0)
                    additionalScale -= second.scale;
                if (additionalScale + first.precision() > MAX_DIGIT_COUNT) {
                    additionalScale -= first.precision();
                }
                longs = getNormalizedUnscaled(first, second, additionalScale);
                return divideAndRound(longs[0], longs[1], additionalScale, RoundingMode.HALF_UP);
            }
        } else {
            return this;
        }
    }

    /**
     * Multiplies out a negative scale, so 5 at scale -2 becomes 500 at scale 0. powerOfTen throws
     * when the exponent is above 18.
     */
    private Money getRidOfNegativeScale(Money money) {
        if (money.scale < 0) {
            Money money1 = new Money(money.unscaled, 0);
            return money1.multiply(new Money(this.powerOfTen(-money.scale)));
        } else {
            return money;
        }
    }

    /**
     * Computed on first use, because the parsing constructor is the only constructor that records
     * it.
     */
    private int precision() {
        if (precision == 0) {
            this.precision = numberOfDigits(unscaled);
        }
        return precision;
    }

    /**
     * Long division followed by a RoundingMode adjustment by one unit away from zero. A tie test
     * doubles the remainder and compares it with the divisor. A remainder above half a long is
     * always more than half the divisor, so that case is fixed at 1. Example: -7 / 2 under HALF_UP
     * gives quotient -3 and remainder -1; 2 and 2 tie, so the result is -4.
     */
    private Money divideAndRound(long divident, long divisor, int scale, RoundingMode roundingMode) {
        // Both operands' signs decide the direction of any increment, and this still holds when
        // the quotient truncates to 0.
        boolean positive = (divident < 0) == (divisor < 0);
        int signum = positive ? 1 : -1;
        long quotient;

        quotient = divident / divisor;
        long remainder = divident % divisor;
        boolean increment = false;
        if (remainder != 0) {
            if (roundingMode == RoundingMode.UNNECESSARY) {
                throw new ArithmeticException("Rounding necessary");
            }
            // Round as appropriate
            if (roundingMode == RoundingMode.UP) { // Away from zero
                increment = true;
            } else if (roundingMode == RoundingMode.DOWN) { // Towards zero
                increment = false;
            } else if (roundingMode == RoundingMode.CEILING) { // Towards +infinity
                increment = signum > 0;
            } else if (roundingMode == RoundingMode.FLOOR) { // Towards -infinity
                increment = signum < 0;
            } else { // Remaining modes based on nearest-neighbor behavior
                int comparison;
                if (remainder > HALF_LONG_MIN_VALUE
                        && remainder <= HALF_LONG_MAX_VALUE)
                    comparison = longCompareMagnitude(
                            2 * remainder, divisor);
                else {
                    longCompareMagnitude(remainder, (divisor >>> 2));
                    comparison = 1;
                }
                if (comparison < 0) {
                    increment = false;
                } else if (comparison > 0) {
                    increment = true;
                } else {
                    if (roundingMode == RoundingMode.HALF_UP) {
                        increment = true;
                    } else if (roundingMode == RoundingMode.HALF_DOWN) {
                        increment = false;
                    } else {
                        // The branches left reach HALF_EVEN behaviour: on a tie, only an odd
                        // quotient is moved.
                        boolean iseven = ((quotient & 1) == 0);
                        increment = !iseven;
                    }
                }
            }
        }
        long rounded = increment ? (quotient + signum) : quotient;
        return new Money(rounded, scale);
    }

    // Strips trailing decimal zeros from the unscaled value, lowering the scale accordingly
    private Money compact() {
        if (unscaled == 0) {
            return ZERO;
        }
        int newScale = this.scale;
        long absUnscaled = Math.abs(unscaled);
        // An odd number cannot be a multiple of ten, so lowestOneBit == 1 exits early. The >= 10
        // bound keeps at least one digit. For example, 1500 at scale 2 becomes 15 at scale 0.
        while (absUnscaled >= 10 && Long.lowestOneBit(absUnscaled) != 1 && absUnscaled % 10 == 0) {
            absUnscaled /= 10;
            newScale--;
        }
        Money compacted = new Money(unscaled < 0 ? -absUnscaled : absUnscaled, newScale);
        // Each stripped zero removes one digit, and the scale difference equals the number
        // stripped.
        if (precision != 0) {
            compacted.precision = precision - this.scale + newScale;
        }
        return compacted;
    }

    /**
     * Compares absolute values, so callers put the sign back by multiplying with the signum.
     */
    private static int longCompareMagnitude(long x, long y) {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    private long rescaleMagnitude(byte newScale, RoundingMode roundingMode) {
        return rescaleMagnitude(newScale, roundingMode, true);
    }

    @SuppressWarnings("ConstantConditions")
    private long rescaleMagnitude(byte newScale, RoundingMode roundingMode, boolean checkPrecision) {
        if (scale == newScale) {
            return unscaled;
        }
        if (newScale > scale) {
            int delta = newScale - scale;
            if (checkPrecision && delta + precision() > MAX_DIGIT_COUNT)
                throw new ArithmeticException("Unscaled part overflow");
            return unscaled * powerOfTen(delta);
        } else {
            int delta = scale - newScale;
            long divisor = powerOfTen(delta);
            Money result = divideAndRound(unscaled, divisor, newScale, roundingMode);
            return result.unscaled;
        }
    }


    /**
     * Only exponents 0 to 18 are served; anything else throws ArithmeticException.
     */
    public long powerOfTen(int n) {
        if (!(n >= 0 && n < TEN_POWERS_LENGTH)) {
            throw new ArithmeticException("Supported power of tens [0, " + (TEN_POWERS_LENGTH - 1) + "]");
        }
        return TEN_POWERS[n];
    }

    private byte max(byte s1, byte s2) {
        return s1 > s2 ? s1 : s2;
    }

    public String format(int scale) {
        return format(scale, false, false, false);
    }

    /**
     * Zero formats as an empty string instead of "0".
     */
    public String formatEmptyZero(int scale) {
        if (this.isZero())
            return "";
        return format(scale, false, false, false);
    }

    /**
     * Rounds to an integer; a four-digit integer part is left without a grouping separator.
     */
    public String formatToInt() {
        return format(0, false, false, true);
    }

    /**
     * Drops the fraction when it is all zeros and trims trailing zeros from a nonzero fraction.
     */
    public String formatWithZeroFractionCut(int scale) {
        return format(scale, true, true, false);
    }

    public String format() {
        return format(2);
    }

    /**
     * Up to four places with trailing zeros removed.
     */
    public String formatWithLastFractionalZeroCut() {
        if (this.isZero())
            return "0";
        return format(STANDARD_PRECISION, true, true, false);
    }

    /**
     * The cache is consulted and filled only for plain calls, those without trimming or four-digit
     * grouping, and only with a matching scale and cut flag. Scale must be 0 to 4, or
     * Preconditions throws IllegalArgumentException. For 1234567.891 at scale 2 the value rounds
     * to 123456789 at scale 2, giving "1,234,567.89" under a locale that groups with ','.
     */
    private String format(int scale, boolean cutFractionalZeros, boolean trimZeros, boolean useFourMinimumGroupingDigits) {
        if (cachedFormatPrecision != null && cachedFormatPrecision == scale && cachedFractionalZeroCut != null && cachedFractionalZeroCut.equals(cutFractionalZeros) && !trimZeros
                && !useFourMinimumGroupingDigits) {
            return cachedFormatted;
        }
        Preconditions.checkArgument(scale >= 0 && scale <= STANDARD_PRECISION);

        // Zero returns "0" for every scale and is not cached.
        if (this.isZero())
            return "0";

        String result;
        if (this.scale > 0) {
            Money m = compact().round(scale);
            String unscaledString = Long.toString(Math.abs(m.unscaled));
            int unscaledStringLength = unscaledString.length();
            // The integer part is the digits left of m.scale, or "0" when the value is below one.
            String unscaledAsStringNoFraction = (unscaledStringLength > m.scale) ? unscaledString.substring(0, unscaledStringLength - m.scale) : "0";
            String sign = Long.signum(m.unscaled) < 0 ? "-" : "";
            String beforePoint = formatIntegerPart(unscaledAsStringNoFraction, useFourMinimumGroupingDigits);
            String afterPointStr = "";

            // After round, m.scale equals the requested scale, so a zero remainder modulo 10^scale
            // means all shown fraction digits are zero; with cutting on, the fraction is omitted,
            // so 1.00 prints as "1".
            if (scale > 0 && !(cutFractionalZeros && m.unscaled % powerOfTen(scale) == 0)) {
                if (m.scale == unscaledStringLength) {
                    afterPointStr = unscaledString;
                } else if (m.scale < unscaledStringLength) {
                    afterPointStr = unscaledString.substring(unscaledStringLength - m.scale);
                } else {
                    // Pads on the left when the value has fewer digits than places: 5 at scale 2
                    // gives "05".
                    afterPointStr = Strings.repeat("0", m.scale - unscaledStringLength) + unscaledString;
                }
                if (trimZeros)
                    afterPointStr = removeLastZeros(afterPointStr);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(sign);
            builder.append(beforePoint);
            if (scale > 0 && !afterPointStr.isEmpty()) {
                builder.append(DecimalFormatSymbols.getInstance().getMonetaryDecimalSeparator());
                builder.append(afterPointStr);
            }
            result = builder.toString();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(Long.toString(unscaled));
            if (this.scale < 0) {
                builder.append(Strings.repeat("0", -this.scale));
            }
            result = formatIntegerPart(builder.toString(), useFourMinimumGroupingDigits);
            if (scale > 0 && (this.scale != 0 || !cutFractionalZeros)) {
                StringBuilder builder1 = new StringBuilder(result);
                if (!trimZeros) {
                    builder1.append(DecimalFormatSymbols.getInstance().getMonetaryDecimalSeparator());
                    builder1.append(Strings.repeat("0", scale));
                }
                result = builder1.toString();
            }
        }
        if (!trimZeros && !useFourMinimumGroupingDigits)
            cacheFormatted(scale, result, cutFractionalZeros);
        return result;
    }

    /**
     * Scans from the end and skips zeros until the first nonzero digit: "5200" becomes "52" and
     * "000" becomes an empty string.
     */
    private String removeLastZeros(String afterPointStr) {
        StringBuilder afterPointBuilder = new StringBuilder();
        boolean findNotZero = false;
        for (int i = afterPointStr.length() - 1; i >= 0; i--) {
            char ch = afterPointStr.charAt(i);
            if (ch != '0')
                findNotZero = true;
            else {
                if (!findNotZero)
                    continue;
            }
            afterPointBuilder.insert(0, ch);
        }
        afterPointStr = afterPointBuilder.toString();
        return afterPointStr;
    }

    private void cacheFormatted(int scale, String result, boolean cutFractionalZeros) {
        cachedFormatted = result;
        cachedFormatPrecision = scale;
        cachedFractionalZeroCut = cutFractionalZeros;
    }

    /**
     * Inserts the default locale's grouping separator every three digits from the right. The '-'
     * test keeps a separator from landing right after a minus sign, so "-123456" becomes
     * "-123,456".
     */
    private String formatIntegerPart(String unscaledAsStringNoFraction, boolean useFourMinimumGroupingDigits) {
        if (useFourMinimumGroupingDigits && unscaledAsStringNoFraction.length() == 4)
            return unscaledAsStringNoFraction;
        StringBuilder beforeSb = new StringBuilder();
        int unscaledSize = unscaledAsStringNoFraction.length();
        char groupSeparator = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        for (int i = 0; i < unscaledSize; i++) {
            int revertIndex = unscaledSize - 1 - i;
            if (i >= 3 && i % 3 == 0 && unscaledAsStringNoFraction.charAt(revertIndex) != '-') {
                beforeSb.insert(0, groupSeparator);
            }
            beforeSb.insert(0, unscaledAsStringNoFraction.charAt(revertIndex));
        }
        return beforeSb.toString();
    }

    /**
     * Plain form with '.' and no grouping, regardless of locale: 5 at scale 3 gives "0.005", and
     * -1234 at scale 2 gives "-12.34".
     */
    public String toString() {
        String unscaledString = Long.toString(Math.abs(this.unscaled));
        String sign = "";
        if (Long.signum(this.unscaled) < 0) {
            sign = "-";
        }
        if (scale == 0) {
            return sign + unscaledString;
        } else if (scale > 0) {
            int unscaledStringLength = unscaledString.length();
            if (scale < unscaledStringLength) {
                return sign +
                        unscaledString.substring(0, unscaledStringLength - scale) +
                        "."
                        +
                        unscaledString.substring(unscaledStringLength - scale);
            } else if (scale == unscaledStringLength) {
                return sign +
                        "0" +
                        "."
                        +
                        unscaledString;
            } else if (scale > unscaledStringLength) {
                return sign +
                        "0" +
                        "."
                        + Strings.repeat("0", scale - unscaledStringLength) +
                        unscaledString;
            }
        } else if (scale < 0) {
            return sign + unscaledString + Strings.repeat("0", -scale);
        }
        return "";
    }

    /**
     * Locates the highest set bit through halving shifts, turns the result into a decimal
     * estimate, and corrects it against TEN_POWERS. For 1000, n ends at 10 with the top bit set,
     * giving 11; 11 × 1233 >>> 12 = 3, and 1000 >= 10^3 lifts it to 4.
     */
    private static int numberOfDigits(long value) {
        if (value < 0)
            value = -value;
        if (value < 10) return 1;
        int n = 64;
        int shift = (int) (value >>> 32);
        if (shift == 0) {
            n -= 32;
            shift = (int) value;
        }
        if (shift >>> 16 == 0) {
            n -= 16;
            shift <<= 16;
        }
        if (shift >>> 24 == 0) {
            n -= 8;
            shift <<= 8;
        }
        if (shift >>> 28 == 0) {
            n -= 4;
            shift <<= 4;
        }
        if (shift >>> 30 == 0) {
            n -= 2;
            shift <<= 2;
        }
        int digits = ((n + (shift >>> 31)) * 1233) >>> 12; // integer log 10
        digits = digits < TEN_POWERS.length && value >= TEN_POWERS[digits]
                ? digits + 1 : digits;
        return digits;
    }

    /**
     * Binary search over the TEN_POWERS thresholds: 4321 is below 10^9 and 10^5, not below 10^3,
     * and below 10^4, so it has 4 digits.
     */
    private static int numberOfDigits0(long value) {
        if (value == 0) return 1;
        if (value < TEN_POWERS[9])
            if (value < TEN_POWERS[5])
                if (value < TEN_POWERS[3])
                    if (value < TEN_POWERS[2])
                        if (value < TEN_POWERS[1]) return 1;
                        else return 2;
                    else return 3;
                else if (value < TEN_POWERS[4]) return 4;
                else return 5;
            else if (value < TEN_POWERS[7])
                if (value < TEN_POWERS[6]) return 6;
                else return 7;
            else if (value < TEN_POWERS[8]) return 8;
            else return 9;
        else if (value < TEN_POWERS[14])
            if (value < TEN_POWERS[12])
                if (value < TEN_POWERS[11])
                    if (value < TEN_POWERS[10]) return 10;
                    else return 11;
                else return 12;
            else if (value < TEN_POWERS[13]) return 13;
            else return 14;
        else if (value < TEN_POWERS[16])
            if (value < TEN_POWERS[15]) return 15;
            else return 16;
        else if (value < TEN_POWERS[17]) return 17;
        else return 18;
    }


    /**
     * Moving to a higher scale can throw when the digits would pass 18. A cached digit count
     * shifts by the scale change: 2.345 rounded HALF_UP to scale 2 divides 2345 by 10, a tie that
     * becomes 235, and its count becomes 4 - 3 + 2 = 3.
     */
    public Money round(int scale, RoundingMode roundingMode) {
        byte byteScale = checkScale(scale);
        Money rounded = new Money(rescaleMagnitude(byteScale, roundingMode), byteScale);
        if (precision != 0) {
            rounded.precision = precision - this.scale + byteScale;
        }
        return rounded;
    }

    public Money round(int scale) {
        return round(scale, RoundingMode.HALF_UP);
    }

    private byte checkScale(int scale) {
        if (scale > MAX_SCALE || scale < MIN_SCALE)
            throw new ArithmeticException("Supported scale [" + MIN_SCALE + ", " + MAX_SCALE + "]");
        return (byte) scale;
    }

    /**
     * Rejects scales below 4 before the byte-range check.
     */
    private byte checkScaleAndAccuracy(int scale) {
        if (scale < SCALE_ACCURACY) {
            throw new ArithmeticException("Scale must be more than " + (SCALE_ACCURACY - 1));
        }
        return checkScale(scale);
    }

    /**
     * Copies the cached digit count but not the format cache.
     */
    public Money copy() {
        Money money = new Money(this.unscaled, this.scale);
        money.precision = this.precision;
        return money;
    }

    public static void main(String[] args) {
        compareAddingPerformance();

    }

    /**
     * Runs the same chain of operations a million times with Money and with BigDecimal. The
     * BigDecimal operands built from double literals carry the exact binary value of those
     * doubles.
     */
    @SuppressWarnings("Duplicates")
    public static void comparePerfomance() {
        int iterationCount = 1_000_000;
        int scale = 4;
        MathContext mc = new MathContext(scale, RoundingMode.HALF_UP);
        long scalePower = (long) Math.pow(10, scale);

        Money moneyA = new Money(150);
        Money moneyB = new Money(135, 2);
        Money moneyC = new Money(14);
        Money moneyD = new Money(1500);
        Money moneyE = new Money(30);
        Money moneyF = new Money(8, 1);
        Money moneyG = new Money(15);
        Money moneyH = new Money(125, 2);

        BigDecimal bigDecimalA = new BigDecimal(150);
        BigDecimal bigDecimalB = new BigDecimal(1.35);
        BigDecimal bigDecimalC = new BigDecimal(14);
        BigDecimal bigDecimalD = new BigDecimal(1500);
        BigDecimal bigDecimalE = new BigDecimal(30);
        BigDecimal bigDecimalF = new BigDecimal(0.8);
        BigDecimal bigDecimalG = new BigDecimal(15);
        BigDecimal bigDecimalH = new BigDecimal(1.25);
        Stopwatch sw = new Stopwatch().start();
        for (int i = 0; i < iterationCount; i++) {
            Money result = moneyA.divide(moneyB).multiply(moneyC).add(moneyD).add(moneyE).add(moneyF.multiply(moneyG)).multiply(moneyH);
        }
        System.out.println("Money: " + sw.stop().millis());

        sw = new Stopwatch().start();
        for (int i = 0; i < iterationCount; i++) {
            BigDecimal result = bigDecimalA.divide(bigDecimalB, RoundingMode.HALF_UP).multiply(bigDecimalC).add(bigDecimalD).add(bigDecimalE).add(bigDecimalF.multiply(bigDecimalG)).multiply(bigDecimalH);
        }
        System.out.println("BigDecimal: " + sw.stop().millis());

    }

    /**
     * Times BigDecimal.precision against numberOfDigits over the products of 1..1023 by 1..1023.
     */
    private static void checkDigitCountEfficciency() {
        int scaleToCheck = 1024;
        Stopwatch sw = new Stopwatch().start();
        for (long x = 1; x < scaleToCheck; x++) {
            for (long y = 1; y < scaleToCheck; y++) {
                new BigDecimal(x * y).precision();
            }
        }
        System.out.println("BigDecimal precision: " + sw.stop().millis());

        sw = new Stopwatch().start();
        for (long x = 1; x < scaleToCheck; x++) {
            for (long y = 1; y < scaleToCheck; y++) {
                numberOfDigits(new Money(x * y, 0).unscaled);
            }
        }
        System.out.println("Money numberOfDigits: " + sw.stop().millis());
    }

    /**
     * Scales are reduced modulo 16, so most pairs differ in scale and go through compact.
     */
    private static void checkEqualsEfficiency() {
        System.out.println(MIN_SCALE);
        int scaleToCheck = 50;
        Stopwatch sw = new Stopwatch().start();
        for (int x1 = 1; x1 < scaleToCheck; x1++) {
            for (int s1 = 1; s1 < scaleToCheck; s1++) {
                for (int x2 = 1; x2 < scaleToCheck; x2++) {
                    for (int s2 = 1; s2 < scaleToCheck; s2++) {
                        new Money(x1, s1 % 16).equals(new Money(x2, s2 % 16));
                    }
                }
            }
        }
        System.out.println("Equals: " + sw.stop().millis());
    }

    /**
     * Parses strings such as "12.0003" with both types to compare constructor cost.
     */
    private static void compareConstructorPerformance() {
        int scaleToCheck = 10000;
        Stopwatch sw = new Stopwatch().start();
        for (int x = 0; x < scaleToCheck; x++) {
            for (int y = 0; y < scaleToCheck; y++) {
                new Money(x + ".000" + y);
            }
        }
        System.out.println("Money: " + sw.stop().millis());

        sw = new Stopwatch().start();
        for (int x = 0; x < scaleToCheck; x++) {
            for (int y = 0; y < scaleToCheck; y++) {
                new BigDecimal(x + ".000" + y);
            }
        }
        System.out.println("BigDecimal: " + sw.stop().millis());
    }

    /**
     * The first loop uses scales 5 and 4, so add takes the sum path; the second uses scales 3 and
     * 2, which go through fastAdd.
     */
    private static void compareAddingPerformance() {
        int iterationCount = 10_000_000;

        Stopwatch sw = new Stopwatch().start();
        for (int i = 0; i < iterationCount; i++) {
            Money m1 = new Money("1000.25000");
            Money m2 = new Money("2000.7500");

            if (m1.add(m2).unscaled == 0) {
                System.out.println("0");
            }
        }
        System.out.println("Standard: " + sw.stop());

        sw = new Stopwatch().start();
        for (int i = 0; i < iterationCount; i++) {
            Money m1 = new Money("1000.250");
            Money m2 = new Money("2000.75");

            if (m1.add(m2).unscaled == 0) {
                System.out.println("0");
            }
        }
        System.out.println("Fast: " + sw.stop());

    }

    /**
     * Both operands have 18 digits, so each product goes through multiplyWithRounding.
     */
    private static void compareMultipliingPerformance() {
        int iterationCount = 10_000_000;
        Money[] moneys = new Money[2];
        moneys[0] = new Money(123_456_789_123_456_789L, 11);
        moneys[1] = new Money(987_654_321_987_654_321L, 11);

        Stopwatch sw = new Stopwatch().start();
        for (int i = 0; i < iterationCount; i++) {
            Money m1 = moneys[i % 2];
            Money m2 = moneys[(i + 1) % 2];

            Money multiplied = m1.multiply(m2);
            if (i == 0) {
                System.out.println(multiplied.toString());
            }
        }
        System.out.println("Money: " + sw.stop().millis());

        BigDecimal[] bigDecimals = new BigDecimal[2];
        bigDecimals[0] = new BigDecimal(1_234_567.8912345679);
        bigDecimals[1] = new BigDecimal(9_876_543.219876543);

        sw = new Stopwatch().start();
        for (int i = 0; i < iterationCount; i++) {
            BigDecimal m1 = bigDecimals[i % 2];
            BigDecimal m2 = bigDecimals[(i + 1) % 2];

            BigDecimal multiplied = m1.multiply(m2);
            if (i == 0) {
                System.out.println(multiplied.toPlainString());
            }
        }
        System.out.println("BigDecimal: " + sw.stop().millis());

    }

    public static void compareDivisingPerformance() {
        testMoneyDivisionPerformance();

        testBigDecimalDivisionPerfomance();
    }

    public static void testBigDecimalDivisionPerfomance() {
        int iterationCount = 10_000_000;
        Stopwatch sw;
        sw = new Stopwatch().start();
        for (int i = 0; i < iterationCount; i++) {
            BigDecimal m1 = new BigDecimal(i + 1);
            BigDecimal m2 = new BigDecimal(i + 2);

            m1.divide(m2, RoundingMode.HALF_UP);
        }
        System.out.println("BigDecimal: " + sw.stop().millis());
    }

    /**
     * Divides 0.1 by 3 at scale -1, which is 30, so each call removes a negative scale and takes
     * the inexact division branch.
     */
    public static void testMoneyDivisionPerformance() {
        int iterationCount = 10_000_000;
        Stopwatch sw;
        sw = new Stopwatch().start();


        for (int i = 0; i < iterationCount; i++) {
            Money m1 = new Money(1, 1);
            Money m2 = new Money(3, -1);

            m1.divide(m2);
        }
        System.out.println("Money: " + sw.stop().millis());
    }

    public int signum() {
        return Long.signum(this.unscaled);
    }

    /**
     * Compares values with equal scales directly, then by sign. It then compares integer-digit
     * counts (precision minus scale): 12.5 has 2 and 3.75 has 1, so 12.5 is larger. On a tie the
     * smaller-scale side is raised, 1.5 versus 1.25 becomes 150 versus 125, and the magnitude
     * result is multiplied by the shared sign.
     */
    @Override
    public int compareTo(Money o) {
        if (this.scale == o.scale)
            return (this.unscaled != o.unscaled) ?
                    ((this.unscaled > o.unscaled) ? 1 : -1) :
                    0;
        int thisSign = this.signum();
        int valSign = o.signum();
        if (thisSign != valSign)
            return (thisSign > valSign ? 1 : -1);
        if (thisSign == 0)
            return 0;
        long xs = this.unscaled;
        long ys = o.unscaled;
        int sdiff = this.scale - o.scale;
        if (xs == 0)
            return (ys == 0 ? 0 : -1);
        else if (ys == 0)
            return 1;
        // Both values have the same sign here, so magnitude comparisons are turned by the sign
        if (sdiff != 0) {
            int xdig = this.precision() - scale;
            int ydig = o.precision() - o.scale;

            if (xdig < ydig)
                return -thisSign;
            if (xdig > ydig)
                return thisSign;
            if (sdiff < 0) {
                long rescaled = rescaleMagnitude(o.scale, RoundingMode.HALF_UP);
                return thisSign * longCompareMagnitude(rescaled, o.unscaled);
            } else {
                long rescaled = o.rescaleMagnitude(this.scale, RoundingMode.HALF_UP);
                return thisSign * longCompareMagnitude(this.unscaled, rescaled);
            }
        } else {
            return thisSign * longCompareMagnitude(xs, ys);
        }
    }

    /**
     * A non-negative value is returned as it is.
     */
    public Money abs() {
        return (signum() < 0 ? negate() : this);
    }

    /**
     * The first element is the integer quotient; the second is this minus quotient × divisor. For
     * 7.5 and 2 the quotient is 3 and the remainder is 7.5 - 6 = 1.5.
     */
    public Money[] divideAndReminder(Money divisor) {
        Money[] result = new Money[2];
        result[0] = this.divideToIntegralValue(divisor);
        result[1] = this.subtract(result[0].multiply(divisor));
        return result;
    }

    /**
     * Brings both values to the larger scale when scales differ; long division then truncates
     * toward zero, and the result has scale 0.
     */
    private Money divideToIntegralValue(Money divisor) {
        int preferredScale = scale - divisor.scale;
        long dividend = unscaled, divisorUnscaled = divisor.unscaled;
        if (preferredScale != 0) {
            dividend = this.rescaleMagnitude(max(scale, divisor.scale), RoundingMode.DOWN);
            divisorUnscaled = divisor.rescaleMagnitude(max(scale, divisor.scale), RoundingMode.DOWN);
        }
        long integralValue = dividend / divisorUnscaled;
        return new Money(integralValue, 0);
    }

    public int intValue() {
        // Rounds HALF_UP to scale 0, then narrows with an int cast; the rounded value has scale 0,
        // so the recursion ends in one step.
        return (this.scale == 0) ? (int) this.unscaled : this.round(0).intValue();
    }

    /**
     * For 200 and 15 this adds 30, giving 230.
     */
    public Money addPercent(Money percent) {
        return this.add(this.percent(percent));
    }

    /**
     * Multiplies then divides by 100: 200 × 15 = 3000, which divides exactly to 30.
     */
    public Money percent(Money percent) {
        return this.multiply(percent).divide(HUNDRED);
    }

    /**
     * Common small values reuse shared instances, so identity checks such as m2 == ZERO in add can
     * succeed.
     */
    public static Money valueOf(int value) {
        if (value == 0)
            return ZERO;
        if (value == 1)
            return ONE;
        if (value == 2)
            return TWO;
        if (value == 3)
            return THREE;
        if (value == 100)
            return HUNDRED;
        return new Money(value);
    }


    /**
     * Null and any numeric zero, such as 0.00, map to ZERO; numeric one maps to ONE.
     */
    public static Money valueOf(BigDecimal bigDecimal) {
        if (bigDecimal == null) {
            return ZERO;
        }
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return ZERO;
        }
        if (bigDecimal.compareTo(BigDecimal.ONE) == 0) {
            return ONE;
        }
        return new Money(bigDecimal);
    }

    public Money multiply(int value) {
        return multiply(Money.valueOf(value));
    }

    public Money divide(int value) {
        return divide(Money.valueOf(value));
    }

    /**
     * Value-based, so an unscaled 0 at any scale counts as zero.
     */
    public boolean isZero() {
        return ZERO.equals(this);
    }

    /**
     * Zero becomes null.
     */
    public Money zeroToNull() {
        if (this.isZero()) {
            return null;
        }
        return this;
    }

    public boolean isPositive() {
        return this.signum() == 1;
    }

    /**
     * A positive scale divides by 10^scale in double arithmetic: 1234 at scale 2 gives 12.34.
     * powerOfTen limits that scale to 18.
     */
    public double toDouble() {
        double result = this.unscaled;
        if (this.scale > 0) {
            result /= powerOfTen(this.scale);
        }
        return result;
    }

    public boolean notZero() {
        return !isZero();
    }

    /**
     * Rounds HALF_UP, then uses BigDecimal.toString, so there is no grouping and the separator is
     * always '.'. Values equal to zero or one print without fraction digits because toBigDecimal
     * returns the scale-0 constants.
     */
    public String formatJava(int scale) {
        return this.round(scale).toBigDecimal().toString();
    }

}
