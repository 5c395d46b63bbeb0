/*
 * Callback by which a filter tells its views that its value changed, naming the sender so a view
 * can skip its own changes.
 */
package filter.view;

public interface FilterListener {
	public void filterChanged(Object sender, Object value);
}
