/*
 * Numeric token whose value may be an Integer or a BigDecimal. getInt reads either kind as an int.
 */
package bl.calc.tokens;

import java.math.BigDecimal;

public class NumberToken extends Token {

    public NumberToken(Object value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    public int getInt() {
        int result = 0;
        if (value instanceof Integer) {
            result = (Integer)value;
        } else if (value instanceof BigDecimal) {
            // intValue drops any fraction, so 3.9 gives 3. A value of any other type gives 0.
            result = ((BigDecimal)value).intValue();
        }
        return result;
    }
}
