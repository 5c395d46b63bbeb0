/*
 * Puts the localized loading-error text into a Swing component, or marks it, after its data fails
 * to load.
 */
package util;

import common.swing.Resources;
import common.swing.component.list.MyListModel;
import common.swing.util.Colors;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Отображение ошибки загрузки данных в компонентах
 */
public class Errors {
	/**
	 * Checks run in order and the first matching type wins. Buttons are only coloured red, panels
	 * get an extra label appended, and any other component type is left unchanged.
	 */
	public static void loading(Exception ex, JComponent comp) {
		if (comp instanceof JComboBox) {
			JComboBox box = (JComboBox) comp;
			box.removeAllItems();
			box.addItem(getLoadingErrorMessage());
		} else if (comp instanceof JList) {
			((JList) comp).setModel(MyListModel.of(Arrays.asList(getLoadingErrorMessage())));
		} else if (comp instanceof JTextArea) {
			((JTextArea) comp).setText(getLoadingErrorMessage());
		} else if (comp instanceof JButton) {
			((JButton) comp).setForeground(Colors.RICH_RED);
		} else if (comp instanceof JLabel) {
			comp.setForeground(Colors.RICH_RED);
			((JLabel) comp).setText(getLoadingErrorMessage());
		} else if (comp instanceof JPanel) {
			((JPanel) comp).add(new JLabel(getLoadingErrorMessage()));
		}
	}

	/**
	 * Resolved through Resources under the key error.loading for this class.
	 */
	private static String getLoadingErrorMessage() {
		return Resources.getText("error.loading", Errors.class);
	}
}
