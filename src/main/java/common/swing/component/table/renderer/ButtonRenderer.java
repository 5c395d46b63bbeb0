/*
 * Renders a table cell as a panel holding one button, placed left, centre or right by a button-bar
 * builder with glue on one or both sides. The constructor fixes the button's size and margins and
 * centres it. Each render call only recolours the panel and swaps its border, ignores the cell
 * value, and returns this same panel for every cell.
 */
package common.swing.component.table.renderer;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import common.swing.component.table.model.HorizontalAlignment;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class ButtonRenderer extends JPanel implements TableCellRenderer, CustomizableTableCellRenderer {
	/**
	 * Border for cells without focus: two pixels on top, one on the other sides; focused cells
	 * take the look-and-feel focus border instead.
	 */
	public static final Border BORDER = new EmptyBorder(2, 1, 1, 1);

	protected JButton btn;
	public static final Dimension BUTTON_SIZE = new Dimension(24, 15);
	public static final Insets BUTTON_MARGIN = new Insets(0, 0, 0, 0);

	public ButtonRenderer(JButton btn) {
		this.btn = btn;
		btn.setPreferredSize(BUTTON_SIZE);
		btn.setMargin(BUTTON_MARGIN);
		setHorizontalAlignment(HorizontalAlignment.Center);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setBackAndForeGround(isSelected, table);
		if (hasFocus)
			setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
		else
			setBorder(BORDER);

		return this;
	}

	/**
	 * Selected cells take the table's selection colours and all others the table's normal colours,
	 * so a reused panel never keeps the last cell's highlight.
	 */
	protected void setBackAndForeGround(boolean isSelected, JTable table) {
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			super.setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		// Glue before the button pushes it right and glue after pushes it left: Right gives glue
		// then button, Left gives button then glue, and Center gives glue on both sides.
		ButtonBarBuilder builder = new ButtonBarBuilder(this);

		if (horizontalAlignment == HorizontalAlignment.Center || horizontalAlignment == HorizontalAlignment.Right)
			builder.addGlue();
		builder.addFixed(btn);
		if (horizontalAlignment == HorizontalAlignment.Center || horizontalAlignment == HorizontalAlignment.Left)
			builder.addGlue();
	}
}
