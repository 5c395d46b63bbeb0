/*
 * A Swing button that is visible and enabled only while it is not locally disabled and the access
 * manager lets the user run its action. For a StatefulAction, the check uses the action of its
 * current transition.
 */
package beans.button;

import access.OldAccessManager;

import javax.swing.Action;
import javax.swing.JButton;

public class ActionButton extends JButton {

	private boolean disabled;

	public static ActionButton create() {
		return new ActionButton();
	}

	protected ActionButton() {
	}

	public void setAction(Action a) {
		super.setAction(a);
		update();
	}

	public void setText(String text) {
		super.setText(text);
		// A null text hides the button outright, without checking access.
		if (text == null) {
			super.setVisible(false);
		} else {
			update();
		}
	}

	private void update() {
		boolean b = !disabled && isActionAccessibleForUser();
		super.setVisible(b);
		super.setEnabled(b);
	}

	private boolean isActionAccessibleForUser() {
		Action a = getAction();
		if (a instanceof StatefulAction)
			a = ((StatefulAction) a).getCurrentAction();
		return OldAccessManager.self().canExecAction(a);
	}

	public void setActionEnabled(boolean b) {
		disabled = !b;
		update();
	}
}
