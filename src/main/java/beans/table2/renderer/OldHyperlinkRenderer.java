/*
 * Table renderer that shows a Hyperlink by its label and paints every cell's text blue.
 */
package beans.table2.renderer;

import beans.Hyperlink;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import util.swing.CustomRenderer;

public class OldHyperlinkRenderer extends DefaultTableCellRenderer implements
		CustomRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof Hyperlink) {
			value = ((Hyperlink) value).getLabel();
		}
		Component component = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
		// This is set after the superclass call, which chooses the foreground from selection
		// state, so blue wins in every state.
		component.setForeground(Color.BLUE);
		return component;
	}

}
