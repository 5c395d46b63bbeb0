package bl.calc;

import bl.calc.tokens.Token;

import java.util.List;

/**
 * A "$name" variable of an expression: either a stored value, or a definition (postfix tokens)
 * that the processor re-evaluates on each use and stores with updateValue.
 */
public class Variable {
    private String name;
    private List<Token> definition;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Token> getDefinition() {
        return definition;
    }

    public void setDefinition(List<Token> definition) {
        this.definition = definition;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void updateValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
