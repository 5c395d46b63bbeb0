package bl.calc.tokens;

/**
 * Parenthesis, brace or comma. Its priority is below every operator, so operators pushed on top
 * of an open parenthesis never pop it.
 */
public class DelimiterToken extends Token {

    public DelimiterToken(String value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
