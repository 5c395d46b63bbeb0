/*
 * Notified after a MonthYearModel's month or year changes.
 */
package beans;

public interface MonthYearModelListener {

	void valueChanged();
}
