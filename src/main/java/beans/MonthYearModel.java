/*
 * Holds a month from 1 to 12 and a year, both starting at today's, and notifies listeners after
 * each step.
 */
package beans;

import com.google.common.collect.Lists;

import java.util.List;

import util.datetime.DateValue;

public class MonthYearModel {

	private int month;
	private int year;
	List<MonthYearModelListener> listeners = Lists.newArrayList();
	
	public MonthYearModel() {
		month = DateValue.getCurrentMonth();
		year = DateValue.getCurrentYear();
	}

	public void addMonth(int value) {
		month += value;
		// Example: December (12) plus 1 gives 13, which wraps to 1 and raises the year by one;
		// January minus 1 gives 12 of the previous year.
		if (month > 12) {
			month -= 12;
			year++;
		} else if (month < 1) {
			month += 12;
			year--;
		}
		fireValueChanged();
	}

	public void addYear(int value) {
		year += value;
		fireValueChanged();
	}

	/**
	 * Listeners are called in the order they were added.
	 */
	private void fireValueChanged() {
		for (MonthYearModelListener listener : listeners)
			listener.valueChanged();
	}
	
	public int getMonth() {
		return month;
	}
	
	public int getYear() {
		return year;
	}

	public void addListener(MonthYearModelListener listener) {
		listeners.add(listener);
	}
}
