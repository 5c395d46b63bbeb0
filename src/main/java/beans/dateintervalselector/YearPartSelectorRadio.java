/*
 * Radio-style year-part check boxes where the single selected part gives both the first and the
 * last date for a year. With nothing selected, both dates are null.
 */
package beans.dateintervalselector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YearPartSelectorRadio extends RadioCheckBoxGroup implements
		YearPartSelector {
	private List<YearPart> yearParts = new ArrayList<YearPart>();

	public void add(YearPart yearPart) {
		super.add(yearPart.toString());
		yearParts.add(yearPart);
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing is selected, since the index is then -1.
	 */
	YearPart selectedPart() {
		return yearParts.get(getSelectedIndex());
	}

	public Date firstDate(int year) {
		Date date = null;
		int selectedIndex = getSelectedIndex();
		if (selectedIndex > -1) {
			date = yearParts.get(selectedIndex).getFirstDay(year);
		}
		return date;
	}

	public Date lastDate(int year) {
		Date date = null;
		int selectedIndex = getSelectedIndex();
		if (selectedIndex > -1) {
			date = yearParts.get(selectedIndex).getLastDay(year);
		}
		return date;
	}

	@Override
	public boolean isNoneSelected() {
		return super.isNoneSelected();
	}
}
