package util.swing;

import beans.tf.TableFramework;

import common.swing.util.Colors;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Paints the rows checked in a multi-select table with the selection color.
 */
public class SelectionTableCellRenderer extends CustomTableCellRenderer {

	private final TableFramework tf;

	public SelectionTableCellRenderer(TableFramework tf) {
		this.tf = tf;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component component = baseRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			// set on every cell: the base renderers are shared and keep a background once set
			boolean checked = tf.supportsMultiSelect() && tf.isSelected(row, 0);
			component.setBackground(checked ? Colors.SELECTION_COLOR : table.getBackground());
		}
		return component;
	}
}
