/*
 * Check boxes for the listed years, plus a user-defined year typed into a numeric field with its
 * own check box. The listed boxes and the user-defined choice exclude each other. Selecting a
 * listed year clears the choice, and checking the choice or typing a year clears the listed years.
 * Queries report whether none, one or several years are chosen and return the oldest and newest of
 * them.
 */
package beans.dateintervalselector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

public class YearSelector extends NoGapsCheckBoxGroup {
	private List<Integer> years = new ArrayList<Integer>();
	private JCheckBox userDefinedYearChoice;
	private NumberTextField userDefinedYearField;

	public YearSelector(List<Integer> years) {
		userDefinedYearChoice = new JCheckBox();
		// Typing in the field selects the user-defined choice and notifies listeners.
		userDefinedYearField = new NumberTextField(4) {
			@Override
			protected void reactOnUserActions() {
				selectUserDefinedYear();
			}
		};

		this.years = years;
		for (Integer year : years) {
			add(" " + year);
		}

		ItemListener selectNoUserDefinedYear = new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					userDefinedYearChoice.setSelected(false);
				}
			}
		};

		for (JCheckBox checkBox : checkBoxes) {
			checkBox.addItemListener(selectNoUserDefinedYear);
		}

		// Swing runs an ActionListener on user clicks but not on setSelected, so drop and
		// selectUserDefinedYear change this box without running this code.
		userDefinedYearChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (userDefinedYearChoice.isSelected()) {
					unselectAll();
				}
				fireChangeEvent();
			}
		});

	}

	private void selectUserDefinedYear() {
		unselectAll();
		userDefinedYearChoice.setSelected(true);
		// Fired here explicitly because setSelected does not run the box's action listener.
		fireChangeEvent();
	}

	public boolean isSingleYearSelected() {
		boolean isNotUserDefinedYearSelected = false;
		if (firstSelected() > -1) {
			isNotUserDefinedYearSelected = (firstSelected() == lastSelected());
		}
		return userDefinedYearChoice.isSelected() || isNotUserDefinedYearSelected;
	}

	/**
	 * With the user-defined choice selected, the index is ignored even when it is -1; otherwise
	 * the index must point into the year list.
	 */
	protected int getYear(int firstIndex) {
		int year = 0;
		
		if(userDefinedYearChoice.isSelected()) {
			year = userDefinedYearField.getNumber();
		} else {
			year = years.get(firstIndex);
		}
		return year;
	}

	// the years are listed newest first, so the first selected box holds the latest year
	public int lastYear() {
		return getYear(firstSelected());
	}

	public int firstYear() {
		return getYear(lastSelected());
	}

	/**
	 * With six listed years, selecting indexes 1 to 3 gives 3 > 1, so the result is true.
	 */
	public boolean severalYearsSelected() {
		return lastSelected() > firstSelected();
	}

	@Override
	public boolean isNoneSelected() {
		return firstSelected() == -1 && !userDefinedYearChoice.isSelected();
	}

	public Component getUserDefinedYearChoice() {
		return userDefinedYearChoice;
	}

	public Component getUserDefinedYearField() {
		return userDefinedYearField;
	}

	public void drop() {
		unselectAll();
		userDefinedYearField.setText("");
		userDefinedYearChoice.setSelected(false);
	}


}
