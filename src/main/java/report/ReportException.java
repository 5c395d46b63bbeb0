/*
 * Checked exception carrying only a report error message.
 */
package report;

public class ReportException extends Exception {

	public ReportException(String sError) {
		super(sError);
	}
}
