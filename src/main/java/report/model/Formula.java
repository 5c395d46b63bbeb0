package report.model;

/**
 * An Excel formula read from a template cell; toString gives its text without the leading "=".
 * Formulas with the same text are equal.
 */
public class Formula {

    private final String formula;

    public Formula(String formula) {
        this.formula = formula;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Formula && formula.equals(((Formula) o).formula);
    }

    @Override
    public int hashCode() {
        return formula.hashCode();
    }

    @Override
    public String toString() {
        return formula;
    }
}
