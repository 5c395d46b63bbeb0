/*
 * Callback receiving a row object to show as status.
 */
package report.output;

public interface StatusListener {
	void showStatus(Object row);
}
