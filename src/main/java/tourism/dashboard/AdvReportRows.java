/*
 * Report rows tagged as the Adv block, built by DashboardLoader.loadAdvStat.
 */
package tourism.dashboard;

import java.util.List;

public class AdvReportRows extends ReportRows {
	
	public AdvReportRows(List<ReportRow> rows) {
		super(rows);
	}
}
