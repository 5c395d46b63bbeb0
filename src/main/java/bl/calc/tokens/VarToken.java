/*
 * Variable token whose value is its name as a string, with priority zero.
 */
package bl.calc.tokens;

public class VarToken extends Token {

    public VarToken(Object value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    public String getName() {
        return (String)value;
    }
}
