/*
 * Report rows tagged as the per-manager block, one row per manager id.
 */
package tourism.dashboard;

import java.util.List;

public class ManagerReportRows extends ReportRows {

	public ManagerReportRows(List<ReportRow> rows) {
		super(rows);
	}
}
