/*
 * Edits a link-existence filter through a combo box of "Да", "Нет" and "Все", where "Все" always
 * maps to null. For a positive filter "Да" stores true and "Нет" stores false. When the filter is
 * negative this mapping is swapped, and filterChanged applies the same swap in reverse.
 */
package filter.view;

import filter.model.OldFilter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class LinkFilterView extends FilterView {
	private JComboBox linkExistsComboBox = new JComboBox(new Object[]{"Да", "Нет", "Все"});
	private ActionListener linkExistsChangeListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			setFilterValue();
		}
	};

	private void setFilterValue() {if(isFilterPositive()){
        // Example: with a negative filter, choosing "Нет" stores true, and a later true from
        // another sender selects "Нет" again.
        if (linkExistsComboBox.getSelectedItem().equals("Да")) filter.setValue(true);
		else
			if (linkExistsComboBox.getSelectedItem().equals("Нет")) filter.setValue(false);
			else
				filter.setValue(null);
        }else if(linkExistsComboBox.getSelectedItem().equals("Нет")) filter.setValue(true);
        else if(linkExistsComboBox.getSelectedItem().equals("Да")) filter.setValue(false);
        else
        filter.setValue(null);}

    private boolean isFilterPositive(){
        return ! filter.isNegative();
    } 

	public LinkFilterView(OldFilter filter) {
		super(filter);

		linkExistsComboBox.addActionListener(linkExistsChangeListener);
	}

	@Override
	public void filterChanged(Object sender, Object value) {
		if (sender == this)
			return;
		// A non-Boolean value leaves the selection unchanged.
		if (value == null) linkExistsComboBox.setSelectedItem("Все");
		else if (Boolean.TRUE.equals(value)){
                if (isFilterPositive()) linkExistsComboBox.setSelectedItem("Да");
                else linkExistsComboBox.setSelectedItem("Нет"); 
                }
			else if (Boolean.FALSE.equals(value)){
                if (isFilterPositive()) linkExistsComboBox.setSelectedItem("Нет");
                else linkExistsComboBox.setSelectedItem("Да");
            }
			
	
	}

	@Override
	public Object getControl() {
		return linkExistsComboBox;
	}

	@Override
	public Component getControlView() {
		return linkExistsComboBox;
	}

	@Override
	public void dropFilter() {
		// Resets to "Все", stores null through setFilterValue, then notifies listeners with this
		// view as sender.
		linkExistsComboBox.setSelectedItem("Все");
		setFilterValue();
		filter.fireFilterChanged(this);
	}
}
