/*
 * Delimiter token whose fixed text is ARG and whose priority is zero.
 */
package bl.calc.tokens;

public class ARG extends DelimiterToken {

    public ARG() {
        this("ARG");
    }

    private ARG(String value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

}
