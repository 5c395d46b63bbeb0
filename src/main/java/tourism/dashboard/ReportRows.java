/*
 * Dashboard chunk carrying a list of report rows, held as given.
 */
package tourism.dashboard;

import java.util.List;

public class ReportRows implements DashboardDataChunk {
	
	public final List<ReportRow> rows;
	
	public ReportRows(List<ReportRow> rows) {
		this.rows = rows;
	}
}
