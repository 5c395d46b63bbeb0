/*
 * Report rows tagged as the per-country block so the UI can tell them apart.
 */
package tourism.dashboard;

import java.util.List;

public class CountryReportRows extends ReportRows {

	public CountryReportRows(List<ReportRow> rows) {
		super(rows);
	}

}
