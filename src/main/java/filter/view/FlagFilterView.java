/*
 * Maps a combo box of Flags onto a boolean filter: YES sets true, NO sets false, and any other
 * choice, such as ALL, sets null.
 */
package filter.view;

import filter.model.OldFilter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import util.Flags;

public class FlagFilterView extends FilterView {
	private JComboBox flagComboBox = new JComboBox(Flags.values());
	private ActionListener flagChangeListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			setFilterValue();
		}
	};

	private void setFilterValue() {
		if (flagComboBox.getSelectedItem() == Flags.YES)
			filter.setValue(true);
		else if (flagComboBox.getSelectedItem() == Flags.NO)
			filter.setValue(false);
		else
			filter.setValue(null);
	}

	public FlagFilterView(OldFilter filter) {
		super(filter);

		flagComboBox.addActionListener(flagChangeListener);
	}

	@Override
	public void filterChanged(Object sender, Object value) {
		if (sender == this)
			return;
		// A value other than null, true or false leaves the selection unchanged.
		if (value == null) flagComboBox.setSelectedItem(Flags.ALL);
		else
			if (Boolean.TRUE.equals(value)) flagComboBox.setSelectedItem(Flags.YES);
			else
				if (Boolean.FALSE.equals(value)) flagComboBox.setSelectedItem(Flags.NO);
	}

	@Override
	public Object getControl() {
		return flagComboBox;
	}

	@Override
	public Component getControlView() {
		return flagComboBox;
	}

	@Override
	public void dropFilter() {
		// Selecting ALL may already trigger the action listener. setFilterValue is called
		// explicitly so the filter holds null before listeners hear from this view.
		flagComboBox.setSelectedItem(Flags.ALL);
		setFilterValue();
		filter.fireFilterChanged(this);
	}
}
