package util;

import com.jidesoft.swing.TitledSeparator;

import common.swing.util.Swing;

import core.forms.AbstractForm;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Legacy Swing helpers; the cursor and width ones delegate to {@link Swing}.
 */
public class SwingUtils {

	public static void setWidth(JComponent control, int width) {
		Swing.setWidth(control, width);
	}

	/** A null form (no window open yet) is left alone, as Swing does for a null component. */
	public static void showWaitCursor(AbstractForm form) {
		Swing.showWaitCursor(form == null ? null : form.getComponent());
	}

	public static void showDefaultCursor(AbstractForm form) {
		Swing.showDefaultCursor(form == null ? null : form.getComponent());
	}

	/**
	 * Removes all items so the menu can be filled again; returns the same menu.
	 */
	public static JPopupMenu clearMenu(JPopupMenu menu) {
		menu.removeAll();
		return menu;
	}

	public static JComponent createTitledSeparator(String title) {
		return new TitledSeparator(title);
	}

	/**
	 * Paints the background of the control with the color and restores the previous one after five
	 * seconds.
	 */
	public static void highlightForFiveSeconds(Color color, JComponent control) {
		Color background = control.getBackground();
		control.setBackground(color);
		Swing.runInSec(5, () -> control.setBackground(background));
	}

	/**
	 * A printable character that extends a type-ahead search pattern; control keys (Backspace,
	 * Delete, Enter, Escape) and keys without a character are not.
	 */
	public static boolean isSearchPatternKey(char c) {
		return c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c);
	}
}
