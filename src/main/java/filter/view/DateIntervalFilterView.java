/*
 * Edits a date range filter with two clearable date fields, a button that copies the start date
 * into the end date, and an interval selector that fills both fields at once. Any change from
 * these controls rebuilds the filter value as a two-element list, start then end, with null for a
 * cleared field. Changes from other senders are written back into the fields, while this view's
 * own notices are ignored.
 */
package filter.view;

import beans.dateintervalselector.DateIntervalSelector;
import beans.field.DateField;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import common.swing.util.Swing;

import filter.model.OldFilter;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DateIntervalFilterView extends FilterView {
	private DateField firstDateCalendar = new DateField();
	private DateField lastDateCalendar = new DateField();
	private DateIntervalSelector intervalSelector;

	/**
	 * Both fields share this listener, so editing either one pushes the whole pair to the filter.
	 */
	private ChangeListener dateChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			setFilterValue();
		}
	};
	/**
	 * Both fields are set before the filter, so the list built in setFilterValue reads the newly
	 * selected dates.
	 */
	private ChangeListener dateIntervalListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			setCalendars(
					intervalSelector.getFirstDate(), 
					intervalSelector.getLastDate()
					);
			setFilterValue();
		}
	};
	private JButton lastDateButton = new JButton("по");

	public DateIntervalFilterView(OldFilter filter) {
		super(filter);
		firstDateCalendar.addChangeListener(dateChangeListener);
		lastDateCalendar.addChangeListener(dateChangeListener);

    	firstDateCalendar.setCanBeCleared(true);
    	lastDateCalendar.setCanBeCleared(true);

    	JToggleButton intervalButton = new JToggleButton(new ImageIcon("images/icons/interval.png"));
    	intervalButton.setMargin(new Insets(0, 0, 0, 0));
		Swing.clipNoMargin(intervalButton, lastDateCalendar);
		intervalSelector = new DateIntervalSelector(intervalButton);
    	intervalSelector.addChangeListener(dateIntervalListener);

    	lastDateButton.setBorderPainted(false);
    	Swing.clipNoMargin(lastDateButton, lastDateCalendar);
    	lastDateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Makes the range start and end on the same date by giving the end field the start
				// field's date.
				lastDateCalendar.setJavaDate(firstDateCalendar.getDate());
				setFilterValue();
			}
    		
    	});
	}

	private void setCalendars(Date firstDate, Date lastDate) {
		firstDateCalendar.setJavaDate(firstDate);
		lastDateCalendar.setJavaDate(lastDate);
	}

	private void setFilterValue() {
		// There are always two entries in a fixed order, so index 0 is the start and index 1 is
		// the end. For example, [start, null] means only the start is set.
		List<Date> list = new ArrayList<Date>(2);
		if (!firstDateCalendar.isClear())
			list.add(firstDateCalendar.getDate());
		else
			list.add(null);

		if (!lastDateCalendar.isClear())
			list.add(lastDateCalendar.getDate());
		else
			list.add(null);

		filter.setValue(list);
	}

	@Override
	public void filterChanged(Object sender, Object value) {
		if (sender == this)
			return;

		// Expects a list of at least two entries, start then end, in the same order setFilterValue
		// writes.
		setCalendars(( Date ) ( ( List ) value ).get( 0 ), ( Date ) ( ( List ) value ).get( 1 ));
	}

	@Override
	public Object getControl() {
		// Returned as a list, so getFirstControl picks the start field.
		List<DateField> list = new ArrayList<DateField>(2);
		list.add(firstDateCalendar);
		list.add(lastDateCalendar);
		return list;
	}

	@Override
	public JPanel getControlView() {
		FormLayout layout = new FormLayout(
				"pref, 1dlu, max(p;40dlu), 1px, pref, 1px, max(p;40dlu), 2dlu, pref", // COlumns
				"p"); // ROws
		// Columns 3 and 7 hold the two date fields and are grouped so they get the same width.
		layout.setColumnGroups(new int[][] {{3, 7}});
		PanelBuilder builder =  new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.addLabel("c", cc.xy(1, 1));
		builder.add(firstDateCalendar, cc.xy(3, 1));
		builder.add(lastDateButton, cc.xy(5, 1));
		builder.add(lastDateCalendar, cc.xy(7, 1));
		builder.add(intervalSelector, cc.xy(9, 1));

		return builder.getPanel();
	}

	@Override
	public void dropFilter() {
		// Both fields are cleared, then listeners are notified with this view as sender, so this
		// view's own filterChanged returns at once.
		firstDateCalendar.clear();
		lastDateCalendar.clear();
		filter.fireFilterChanged(this);
	}
}
