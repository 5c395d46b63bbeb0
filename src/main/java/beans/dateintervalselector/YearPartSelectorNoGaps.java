/*
 * Year-part check boxes whose dates run from the first selected part's first day to the last
 * selected part's last day. With the second and third quarters selected, that is April 1 to
 * September 30.
 */
package beans.dateintervalselector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YearPartSelectorNoGaps extends NoGapsCheckBoxGroup implements
		YearPartSelector {
	/**
	 * Kept index-aligned with the inherited check boxes, so parts have to be added through
	 * add(YearPart).
	 */
	private List<YearPart> yearParts = new ArrayList<YearPart>();

	public void add(YearPart yearPart) {
		super.add(yearPart.toString());
		yearParts.add(yearPart);
	}

	public Date firstDate(int year) {
		Date date = null;
		int firstSelected = firstSelected();
		// Leaves the date null when nothing is selected; lastDate does the same.
		if (firstSelected > -1) {
			date = yearParts.get(firstSelected).getFirstDay(year);
		}
		return date;
	}

	public Date lastDate(int year) {
		Date date = null;
		int lastSelected = lastSelected();
		if (lastSelected > -1) {
			date = yearParts.get(lastSelected).getLastDay(year);
		}
		return date;
	}

	@Override
	public boolean isNoneSelected() {
		return super.isNoneSelected();
	}

}
