/*
 * Callback asked to open another report given its integer report ID.
 */
package report.output;

public interface RefResolver {
	void openReference(int reportID);
}
