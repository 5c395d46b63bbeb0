/*
 * Wraps an IntervalSelector as a section whose chosen preset interval is written to the shared
 * model as a period ending at the current moment, laid out as label and combo box in one row.
 */
package beans.dateintervalselector;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Секция с панелью для выбора заранее фиксированных интервалов времени.
 * 
 *
 */
public class LastPeriodSection extends Section {
	private IntervalSelector selector;
	
	public LastPeriodSection(DateIntervalSelectorModel a_model){
		super(a_model);
	}
	
	@Override
	protected void init() {
		selector = new IntervalSelector();
		selector.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent a_ChangeEvent) {
				setActive();
				// setLastInterval sets the last date to now, then moves the first date back by the
				// interval and forward one day; a null interval clears both dates.
				model.setLastInterval(selector.getChosenInterval());
			}
		});
	}

	@Override
	public void dropComponents() {
		selector.drop();
	}
		
	@Override
	public void build() {
		FormLayout layout = new FormLayout("pref, 3dlu, fill:default:grow",
				"pref");
		CellConstraints cc = new CellConstraints();
		this.panel.setLayout(layout);
		this.panel.add(selector.getLabel(), cc.xy(1, 1));
		this.panel.add(selector.getFixedIntervals(), cc.xy(3, 1));
	}
}
