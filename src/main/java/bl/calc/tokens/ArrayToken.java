/*
 * Token whose value is a list of tokens. add appends to that list, iteration walks it, and
 * getValue exposes only its first element.
 */
package bl.calc.tokens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrayToken extends Token implements Iterable<Token> {
    public ArrayToken() {
        super(new ArrayList<>());
    }

    public ArrayToken(Object value) {
        super(value);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    public void add(Token token) {
        ((List) value).add(token);
    }

    /**
     * Returns the first element of the list, or null when the list is empty.
     */
    @Override
    public Object getValue() {
        List list = (List) value;
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    public Iterator<Token> iterator() {
        return ((List<Token>)value).iterator();
    }
}
