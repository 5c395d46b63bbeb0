/*
 * Token for a path string. toString wraps it in square brackets, so a.b prints as [a.b].
 */
package bl.calc.tokens;

public class PathToken extends Token {
    public PathToken(String value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String toString() {
        return value == null ? "null" : "[" + value + "]";
    }
}
