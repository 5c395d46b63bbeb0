package beans.table2;

import beans.Select;
import beans.table2.renderer.MyRenderer;
import beans.table2.renderer.SelectRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell of an {@link AttributiveCellTableModel} with the table's renderer for the value's
 * class, then applies the cell's font, background and alignment and at last the optional
 * {@link MyRenderer}.
 */
public class AttributiveCellRenderer implements TableCellRenderer {

	/** client property of a shared renderer label: its own {horizontal, vertical} alignment */
	private static final String DEFAULT_ALIGNMENT = "AttributiveCellRenderer.defaultAlignment";

	private final SelectRenderer selectRenderer = new SelectRenderer();
	private MyRenderer myRenderer;

	public MyRenderer getMyRenderer() {
		return myRenderer;
	}

	public void setMyRenderer(MyRenderer myRenderer) {
		this.myRenderer = myRenderer;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		TableCellRenderer renderer = value instanceof Select ? selectRenderer
				: table.getDefaultRenderer(value == null ? Object.class : value.getClass());
		Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		AttributiveCellTableModel.CellAttributes attributes = ((AttributiveCellTableModel) table.getModel()).getCellAttribute();
		Font font = attributes.getFont(row, column);
		if (font != null)
			component.setFont(font);
		if (!isSelected) {
			// set on every cell: the renderers are shared and keep a background once set
			Color background = attributes.getBackground(row, column);
			component.setBackground(background != null ? background : table.getBackground());
		}
		if (component instanceof JLabel)
			align((JLabel) component, attributes.getHorizontalAlignment(row, column), attributes.getVerticalAlignment(row, column));

		if (myRenderer != null && component instanceof JComponent)
			myRenderer.customizeRenderedComponent((JComponent) component, value, isSelected, hasFocus, row, column);
		return component;
	}

	private static void align(JLabel label, Integer horizontal, Integer vertical) {
		int[] defaults = (int[]) label.getClientProperty(DEFAULT_ALIGNMENT);
		if (defaults == null) {
			defaults = new int[] {label.getHorizontalAlignment(), label.getVerticalAlignment()};
			label.putClientProperty(DEFAULT_ALIGNMENT, defaults);
		}
		label.setHorizontalAlignment(horizontal != null ? horizontal : defaults[0]);
		label.setVerticalAlignment(vertical != null ? vertical : defaults[1]);
	}
}
