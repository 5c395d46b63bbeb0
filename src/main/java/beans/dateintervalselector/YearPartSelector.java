/*
 * Supplies the first and last dates of a year-part selection for a given year.
 */
package beans.dateintervalselector;

import java.util.Date;

public interface YearPartSelector {
	Date firstDate(int year);
	Date lastDate(int year);
	boolean isNoneSelected();
}
