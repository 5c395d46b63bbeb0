/*
 * Declares a single operation that accepts an integer offset.
 */
package beans.combobox;

public interface Selector {

    void setOffset(int offset);

}
