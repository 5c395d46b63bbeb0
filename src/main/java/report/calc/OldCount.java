/*
 * Adds one to both the segment value and the running total on each update, whatever the row holds.
 */
package report.calc;

import report.model.Datasource;

public class OldCount extends OldTotal {

	@Override
	public void update(Datasource ds) {
		if (value == null) {
			value = Integer.valueOf(1);
		} else {
			value = ((Integer)value).intValue() + 1;
		}
		
		if (total == null) {
			total = Integer.valueOf(1);
		} else {
			total = ((Integer)total).intValue() + 1;
		}
	}	
}
