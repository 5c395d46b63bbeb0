/*
 * Sets the shared button's label from a Boolean cell value, " X " for true and " > " for false.
 * Unlike the parent it always uses the unfocused border.
 */
package common.swing.component.table.renderer;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;

public class OrderingButtonRenderer extends ButtonRenderer {
	public OrderingButtonRenderer(JButton btn) {
		super(btn);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setBackAndForeGround(isSelected, table);
		setBorder(BORDER);
		// A null or non-Boolean value leaves the button with the text from the last cell it drew.
		if (value != null && value instanceof Boolean) {
			if ((Boolean) value)
				btn.setText(" X ");
			else
				btn.setText(" > ");
		}

		return this;
	}
}
