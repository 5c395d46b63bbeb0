/*
 * Moves focus to a following text field once an input control's value changes.
 */
package util;

import beans.field.ReferenceField;

import document.OldDocumentForm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import validation.ChangeEvent;
import validation.ChangeListener;
import validation.InputValidating;

public class FormUtil {
	/**
	 * Changes are ignored while the form is initializing, and when the control is a ReferenceField
	 * that is cleared.
	 */
	public static void setNextControl(final OldDocumentForm form, final InputValidating current, final JTextComponent next) {
		current.addChangeListener(new ChangeListener() {
			@Override
			public void controlValueChanged(ChangeEvent e) {
				if (form.isInitialization()) {
					return;
				}

				itemChanged();
			}

			private void itemChanged() {
				if (current instanceof ReferenceField && ((ReferenceField) current).isClear())
					return;

				// A 100 ms Swing timer fires on the event dispatch thread after this listener has
				// returned. It focuses next, selects all of its text if there is any, and stops
				// itself after the first run.
				new Timer(100, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						next.requestFocus();
						if (!"".equals(next.getText())) {
							if (!"".equals(next.getText()))
								next.select(0, next.getText().length());
						}

						((Timer) e.getSource()).stop();
					}
				}).start();
			}
		});
	}
}
