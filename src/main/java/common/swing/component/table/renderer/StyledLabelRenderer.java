package common.swing.component.table.renderer;

import com.jidesoft.swing.StyledLabel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer based on a JIDE StyledLabel, so parts of the text can get their own style
 * ranges. Subclasses format the value in setValue.
 */
public class StyledLabelRenderer extends StyledLabel implements TableCellRenderer {

	public StyledLabelRenderer() {
		setOpaque(true);
		setBorder(RendererUtils.leftMarginBorder);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setFont(table.getFont());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setValue(value);
		return this;
	}

	/**
	 * Style ranges are left as they are; a subclass that sets them per value also clears them.
	 */
	protected void setValue(Object value) {
		setText(value == null ? "" : value.toString());
	}
}
