package util.swing;

import beans.field.DateField;

import common.swing.component.MyLabel;
import common.swing.form.ComponentBar;
import common.swing.form.LabelAndComponent;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Two date fields "from – until" for filtering by a period; either end may be empty (open).
 */
public class IntervalPanel implements LabelAndComponent {

	public final DateField fromDate = DateField.create();
	public final DateField untilDate = DateField.create();

	public IntervalPanel() {
		fromDate.setCanBeCleared(true);
		untilDate.setCanBeCleared(true);
	}

	public JPanel getFullPanel() {
		return ComponentBar.of(fromDate, MyLabel.label("–"), untilDate);
	}

	@Override
	public JLabel getLabel() {
		return MyLabel.label("Период");
	}

	@Override
	public JComponent getComponent() {
		return getFullPanel();
	}

	/**
	 * A null date clears the corresponding field.
	 */
	public void setDates(Date from, Date until) {
		fromDate.setJavaDate(from);
		untilDate.setJavaDate(until);
	}

	public Date getFromDate() {
		return fromDate.isClear() ? null : fromDate.getDate();
	}

	public Date getUntilDate() {
		return untilDate.isClear() ? null : untilDate.getDate();
	}

	/**
	 * True when at least one end of the period is set.
	 */
	public boolean notClear() {
		return !fromDate.isClear() || !untilDate.isClear();
	}
}
