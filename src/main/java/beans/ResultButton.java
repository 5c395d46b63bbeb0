/*
 * Shows an action's button that sets a wait cursor while the action runs and afterwards briefly
 * replaces itself with an "OK" label. The button and the label share one layout cell and are
 * swapped by visibility. The ResultListener callbacks restore the default cursor; success shows
 * the label, and failure opens an error dialog.
 */
package beans;

import beans.progress.old.ResultListener;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import common.swing.util.Swing;
import common.swing.window.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ResultButton extends JPanel implements ResultListener {

	private JButton button = new JButton();
	private JLabel label = new JLabel("<html><b>OK");
	
	public ResultButton() {
		PanelBuilder builder = new PanelBuilder(new FormLayout("pref", "pref"), this);
		builder.add(button, "1, 1");
		// Both go in cell 1,1, so the label covers exactly the button's place when shown.
		builder.add(label, "1, 1");
		label.setVisible(false);
		label.setOpaque(true);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.CENTER);
	}
	
	public void setAction(final Action action) {
		// The wrapper takes the action's name from the "Name" key and sets the wait cursor before
		// delegating. tweakLayout must follow so that the sizes match the new text.
		button.setAction(new AbstractAction(((String) action.getValue("Name"))) {
			public void actionPerformed(ActionEvent e) {
				beforeAction();
				action.actionPerformed(e);
			}
		});
		tweakLayout();
	}
	
	private void tweakLayout() {
		int width = (int) button.getPreferredSize().getWidth();
		Swing.setWidth(this, width);
		Swing.setWidth(label, width);
		Swing.setHeight(label, (int) button.getPreferredSize().getHeight());
	}
	
	private void beforeAction() {
		Swing.showWaitCursor(SwingUtilities.getWindowAncestor(button));
	}
	
	public void showResult() {
		button.setVisible(false);
		label.setVisible(true);
		// A one-shot 2000 ms timer on the Swing event thread brings the button back.
		Timer timer = new Timer(2000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button.setVisible(true);
				label.setVisible(false);
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	@Override
	public void suceeded() {
		Swing.showDefaultCursor(SwingUtilities.getWindowAncestor(button));
		showResult();
	}

	@Override
	public void failed(String message, String stackTrace) {
		Swing.showDefaultCursor(SwingUtilities.getWindowAncestor(button));
		Dialogs.error(message, stackTrace, SwingUtilities.getWindowAncestor(button));
	}

	@Override
	public void done() {
		Swing.showDefaultCursor(SwingUtilities.getWindowAncestor(button));
	}
}
