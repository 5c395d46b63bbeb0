/*
 * Accumulates a sum or a count over rows. create parses the function token, update runs once per
 * row, getValue reads the result and reset starts over.
 */
package report.calc;

import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.Token;

import java.math.BigDecimal;

import report.model.Datasource;

public class Total {
    public final TotalType type;
    public final String var;
    private Object value;

    public enum TotalType {
        SUM,
        COUNT
    }

    /**
     * Ignores case and accepts both the English and the Cyrillic name of each function.
     */
    public static boolean isTotalFunction(FunctionToken token) {
        String fn = token.getName();
        return "сумма".equalsIgnoreCase(fn) || "sum".equalsIgnoreCase(fn)
            || "количество".equalsIgnoreCase(fn) || "count".equalsIgnoreCase(fn);
    }

    /**
     * Returns null when the argument count does not fit. sum needs exactly one argument, whose
     * first token's string names the variable to read. count takes none or one argument and
     * ignores it.
     */
    public static Total create(FunctionToken token) {
        Total total = null;

        String fn = token.getName();
        if ("сумма".equalsIgnoreCase(fn) || "sum".equalsIgnoreCase(fn)) {
            if (token.argc() == 1) {
                total = new Total(TotalType.SUM, token.getArg(0).iterator().next().getString());
            }
        } else if (("количество".equalsIgnoreCase(fn) || "count".equalsIgnoreCase(fn))) {
            if (token.argc() <= 1) {
                total = new Total(TotalType.COUNT, "");
            }
        }

        return total;
    }

    public Total(TotalType type, String var) {
        this.type = type;
        this.var = var;
    }

    /**
     * Count adds one per call, starting from zero. Sum reads the variable and widens as needed: an
     * Integer running value meeting a BigDecimal becomes a BigDecimal, and one meeting a Long
     * becomes a Long, so 5 plus 3L gives 8L. Values of any other type, including null, are
     * ignored.
     */
    public void update(Datasource ds) {
        if (type == TotalType.COUNT) {
            if (value == null) {
                value = 0;
            }
            value = (Integer) value + 1;
        } else if (type == TotalType.SUM) {
            Object v = ds.getValue(var);
            if (v instanceof BigDecimal) {
                if (value == null) {
                    value = v;
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).add((BigDecimal) v);
                } else if (value instanceof Integer) {
                    value = ((BigDecimal) v).add(new BigDecimal((Integer) value));
                }
            } else if (v instanceof Integer) {
                if (value == null) {
                    value = v;
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).add(new BigDecimal((Integer) v));
                } else if (value instanceof Integer) {
                    value = (Integer) value + (Integer) v;
                }
            } else if (v instanceof Long) {
                if (value == null) {
                    value = v;
                } else if (value instanceof Long) {
                    value = (Long) value + (Long) v;
                } else if (value instanceof Integer) {
                    value = (Integer) value + (Long) v;
                }
            }
        }
    }

    public Object getValue() {
        return value;
    }

    public void reset() {
        value = null;
    }

}
