/*
 * Offers the preset intervals of Interval.FIXED_PERIODS in a combo box beside a label; picking an
 * item adjusts the label's wording to that period and count, stores the interval and notifies
 * change listeners. drop clears both without notifying.
 */
package beans.dateintervalselector;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import util.grammar.Adjective;
import util.grammar.Gender;
import util.grammar.Noun;

public class IntervalSelector extends ChangeEventSource{
	/** Список выбора интервала. */
	private JComboBox fixedIntervals = new JComboBox();
	
	/** Выбранный интервал. */
	private Interval chosenInterval = null;
	
	private Adjective labelText;

	private JLabel label = new JLabel();
	
	IntervalSelector(){
		labelText = new Adjective("Последний");
		label.setText(labelText.toString());
		
		for (Interval period : Interval.FIXED_PERIODS) fixedIntervals.addItem(period);
		
		fixedIntervals.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent a_ItemEvent) {
				// JComboBox also reports a DESELECTED event for the previously chosen item;
				// reacting only to SELECTED handles each pick once and ignores the clearing done
				// in dropFixedIntervalComponent.
				if (a_ItemEvent.getStateChange() == ItemEvent.SELECTED){
					Interval selectedPeriod = (Interval)a_ItemEvent.getItem();
					modifyLabelForFixedIntervals(selectedPeriod);
					setChosenInterval(selectedPeriod);
				}
			}
		});
	}
	
	private void modifyLabelForFixedIntervals(Interval a_Interval){
		Noun chosenPeriod = Noun.getNoun(a_Interval.getName());
		// The label form follows the gender of the period's noun and the multiplier, so "день"
		// with count 3 and "год" with count 1 can get different forms.
		labelText.setForm(chosenPeriod.getGender(), a_Interval.getNum());
		label.setText(labelText.toString());		
	}
	
	private void dropFixedIntervalComponent(){
		fixedIntervals.setSelectedIndex(-1);		
		labelText.setForm(Gender.MASCULINE, 1);
		label.setText(labelText.toString());
	}
	
	public void drop(){
		chosenInterval = null;
		dropFixedIntervalComponent();
	}
		
	public void setChosenInterval(Interval a_Interval){
		chosenInterval = a_Interval;
		fireChangeEvent();
	}
	
	public Interval getChosenInterval(){
		return chosenInterval;
	}
	
	public Component getFixedIntervals(){
		return fixedIntervals;
	}
	
	public Component getLabel(){
		return label;
	}
	
	public void setEnabled(boolean a_Enabled){
		fixedIntervals.setEnabled(a_Enabled);
	}
}
