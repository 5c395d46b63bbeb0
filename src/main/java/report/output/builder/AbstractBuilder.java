/*
 * Abstract report builder steps: create the output sheet, write Datasource rows, merge cells and
 * produce output; progress monitoring does nothing by default.
 */
package report.output.builder;

import report.model.Datasource;

public abstract class AbstractBuilder {
	protected abstract void createOutpuSheet();

	protected void initProgressMonitor(int rowCount) {
	}

	protected abstract void output();

	protected abstract void outputRow(Datasource dataSource);

	protected abstract void merge(int s, int i, int firstOutputRow, int n);
}
