package bl.calc.tokens;

/**
 * String literal or string operand; it has priority 0.
 */
public class StringToken extends Token {

    public StringToken(String value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String toString() {
        return "\"" + value + "\"";
    }
}
