/*
 * One checkbox instance renders every Select cell, so each call resets the check state and both
 * colors.
 */
package beans.table2.renderer;

import beans.Select;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a {@link Select} value as a checkbox, checked for ACTIVATED.
 */
public class SelectRenderer extends JCheckBox implements TableCellRenderer {

	public SelectRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(false);
		// Opaque so that the background set on each call is painted.
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// This is an identity check, so any value other than ACTIVATED, null included, shows
		// unchecked.
		setSelected(value == Select.ACTIVATED);
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}
