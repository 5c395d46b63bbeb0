/*
 * Keeps the checked boxes of an ordered group contiguous: after each user click, every box between
 * the first and last checked one is checked, then change listeners are told. Unchecking an inner
 * box is therefore undone at once.
 */
package beans.dateintervalselector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

public class NoGapsCheckBoxGroup extends ChangeEventSource{
	protected List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
	
	/** Слушатель, который реагирует на действие флажков. */
	private ActionListener checkBoxListener = new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent a_ActionEvent) {
			modifyCheckBoxes();
			fireChangeEvent();
		}
	};
	
	public void add(String a_text){
		JCheckBox t_JCheckBox = new JCheckBox(a_text);
		t_JCheckBox.addActionListener(checkBoxListener);
		checkBoxes.add(t_JCheckBox);
	}
	
	protected void modifyCheckBoxes(){
		int firstSelected = firstSelected();
		int lastSelected = lastSelected();
		// Example: with boxes 1 and 3 of five checked, box 2 gets checked; with one or no box
		// checked the bounds meet or are both -1 and nothing changes.
		for (int index = firstSelected + 1; index < lastSelected; index++) checkBoxes.get(index).setSelected(true);
	}
	
	protected int firstSelected(){
		int first = -1;
		int index = 0;
		for (JCheckBox checkBox : checkBoxes){
			if (checkBox.isSelected()){
				first = index;
				break;
			}
			index++;
		}
		return first;
	}
	
	protected int lastSelected(){
		int last = -1;
		int index = 0;
		for (JCheckBox checkBox : checkBoxes){
			if (checkBox.isSelected()) last = index;
			index++;
		}
		return last;
	}
	
	/**
	 * JCheckBox.setSelected sends no action event, so changes made here are neither filled nor
	 * announced.
	 */
	public void setSelected(int a_index, boolean a_value){
		checkBoxes.get(a_index).setSelected(a_value);
	}
	
	public void unselectAll(){
		for (JCheckBox checkBox : checkBoxes) checkBox.setSelected(false);
	}
	
	public void setEnabled(boolean value){
		for (JCheckBox checkBox : checkBoxes) checkBox.setEnabled(value);
	}
	
	/** Получение списка флажков. */
	public List<JCheckBox> getCheckBoxes(){
		return checkBoxes;
	}
	
	public boolean isNoneSelected(){
		return (firstSelected() == -1);
	}
}
