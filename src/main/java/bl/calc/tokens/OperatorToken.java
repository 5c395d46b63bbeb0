/*
 * Operator token whose binding priority is looked up by its text in a fixed table, and whose
 * operand count is fixed by its operator.
 */
package bl.calc.tokens;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class OperatorToken extends Token {
    /**
     * Higher numbers bind tighter. Unary -- and ! are at 8, then * / % at 7, + - and the percent
     * forms at 6, comparisons at 5, && at 4, || and : at 3, ? and ?: at 2, | at 1, and assignment
     * at 0.
     */
    private static final Map<String, Integer> priorityMap = new ImmutableMap.Builder<String, Integer>()
            .put("--", 8)
            .put("!", 8)
            .put("*", 7)
            .put("/", 7)
            .put("%", 7)
            .put("+", 6)
            .put("-", 6)
            .put("?:", 2)
            .put(":", 3)
            .put("?", 2)
            .put("==", 5)
            .put("!=", 5)
            .put("<=", 5)
            .put(">=", 5)
            .put("<", 5)
            .put(">", 5)
            .put("&&", 4)
            .put("||", 3)
            .put("+%", 6)
            .put("-%", 6)
            .put("*%", 6)
            .put("|", 1)
            .put("=", 0)
            .put(":=", 0)
            .build();

    public OperatorToken(String value) {
        super(value);
    }

    @Override
    public int getPriority() {
        // Operator text that is not in the table falls back to 0, the same as assignment.
        return priorityMap.containsKey(value) ? priorityMap.get(value) : 0;
    }

    /**
     * ?: takes three operands, -- and ! take one, and every other operator takes two.
     */
    public int getArgumentCount() {
        if ("?:".equals(getValue())) {
            return 3;
        } else if ("--".equals(getValue()) || "!".equals(getValue())){
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public String toString() {
        // Prints the bare operator text, or the word null when there is no value.
        return String.valueOf(value);
    }
}
