/*
 * Report processor where the parameter par, in any letter case, yields a fixed run of spaces;
 * other names go to the base lookup.
 */
package report;

import bl.calc.Processor;

import report.model.Datasource;

public class ReportProcessor extends Processor {

	private static final String PAR = "          ";
	
	@Override
	protected Object calcPath(Datasource data, String paramName) {
		if ("par".equalsIgnoreCase(paramName)) {
			return PAR;
		} else {
			return super.calcPath(data, paramName);
		}
	}
}
