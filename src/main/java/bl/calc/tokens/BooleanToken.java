package bl.calc.tokens;

/**
 * Boolean operand, e.g. the result of a comparison; it has priority 0.
 */
public class BooleanToken extends Token {

    public BooleanToken(Boolean value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
