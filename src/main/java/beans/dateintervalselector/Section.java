/*
 * Base for a panel section that edits the shared date model and fires a change event the moment it
 * becomes active after a refresh.
 */
package beans.dateintervalselector;

import javax.swing.JPanel;

public abstract class Section extends ChangeEventSource {
	protected DateIntervalSelectorModel model;
	protected JPanel panel = new JPanel();
	private boolean isActiveSection = false;

	/**
	 * Lets subclasses run init, refresh and build themselves once their own fields are set.
	 */
	Section() {
	}
	Section(final DateIntervalSelectorModel model) {
		this.model = model;
		init();
		refresh();
		build();
	}

	protected abstract void init();

	protected abstract void dropComponents();

	public abstract void build();
	
	
	public void refresh() {
		isActiveSection = false;
		dropComponents();
	}

	/**
	 * Fires only on the first activation since the last refresh, so repeated edits don't repeat
	 * the event.
	 */
	void setActive() {
		if(!isActiveSection) {
			isActiveSection = true;
			fireChangeEvent();
		}
	}

	public JPanel getPanel() {
		return panel;
	}

}
