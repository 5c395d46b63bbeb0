/*
 * Key over a String whose string form is the value itself.
 */
package common.base.model;

public class StringKey extends Key<String> {
    public StringKey(String s) {
        super(s);
    }

    @Override
    public String strValue() {
        return value;
    }
}
