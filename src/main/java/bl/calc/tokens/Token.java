/*
 * Base for all expression tokens. It holds one untyped value, and each subclass supplies its own
 * priority.
 */
package bl.calc.tokens;

public abstract class Token {
    protected Object value;

    public Token(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public abstract int getPriority();

    /**
     * Accepts only a String, even though constructors take any object.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getString() {
        // A null value or a value that is not a string gives an empty string.
        return value instanceof String ? (String)value : "";
    }
}
