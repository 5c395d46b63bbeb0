/*
 * Check boxes that behave like a radio group but also allow no selection: selecting one box clears
 * the others, and clicking the selected box clears it. Every state change is passed on as a change
 * event.
 */
package beans.dateintervalselector;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

public class RadioCheckBoxGroup extends ChangeEventSource {
	protected List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
	private ItemListener checkBoxListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Each box cleared here runs this listener again with a deselection, so one click can
			// fire several change events.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				for (JCheckBox checkBox : checkBoxes) {
					if (!checkBox.equals(e.getSource())) {
						checkBox.setSelected(false);
					}
				}
			}
			fireChangeEvent();
		}

	};

	public void add(String label) {
		JCheckBox checkBox = new JCheckBox(label);
		checkBox.addItemListener(checkBoxListener);
		checkBoxes.add(checkBox);
	}

	/**
	 * Returns the first selected index, or -1 when no box is selected.
	 */
	protected int getSelectedIndex() {
		int selectedIndex = -1;
		int index = 0;
		for (JCheckBox checkBox : checkBoxes) {
			if (checkBox.isSelected()) {
				selectedIndex = index;
				break;
			}
			index++;
		}
		return selectedIndex;
	}

	/**
	 * An index outside the list throws IndexOutOfBoundsException.
	 */
	public void setSelected(int selectedIndex, boolean selected) {
		checkBoxes.get(selectedIndex).setSelected(selected);
	}

	public void unselectAll() {
		for (JCheckBox checkBox : checkBoxes) {
			checkBox.setSelected(false);
		}
	}

	public void setEnabled(boolean isEnabled) {
		for (JCheckBox checkBox : checkBoxes) {
			checkBox.setEnabled(isEnabled);
		}
	}
	/**
	 * Returns the live list, so changing it changes the group.
	 */
	public List<JCheckBox> getCheckBoxes() {
		return checkBoxes;
	}

	public boolean isNoneSelected() {
		return getSelectedIndex() == -1;
	}
}
