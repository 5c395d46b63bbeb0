/*
 * Token wrapping an arbitrary object value, with priority zero.
 */
package bl.calc.tokens;

public class ObjectToken extends Token {

    public ObjectToken(Object value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
