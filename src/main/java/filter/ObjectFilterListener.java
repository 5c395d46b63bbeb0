/*
 * Callback interface; implementors are told through filtersChanged that filters have changed.
 */
package filter;

public interface ObjectFilterListener {
    public void filtersChanged();
}
