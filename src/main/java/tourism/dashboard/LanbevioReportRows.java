/*
 * Report rows tagged as the lanbevio block, built from LanbevioStatForm results.
 */
package tourism.dashboard;

import java.util.List;

public class LanbevioReportRows extends ReportRows {

	public LanbevioReportRows(List<ReportRow> rows) {
		super(rows);
	}

}
