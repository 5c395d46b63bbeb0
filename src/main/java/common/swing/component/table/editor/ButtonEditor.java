package common.swing.component.table.editor;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import common.swing.component.table.renderer.ButtonRenderer;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * The button editor for table cells
 * 
 */
public class ButtonEditor extends AbstractCellEditor implements TableCellEditor {
	private JPanel panel = new JPanel();

	/**
	 * the constructor, here we use <code>ButtonBarBuilder</code> Helper class for it to easily installed into the
	 * <code>JPanel</code> instance
	 * 
	 * @param button the button to be painted and used for the editor
	 */
	public ButtonEditor(JButton button) {
		// The button sits between two glue gaps, so it stays centred in the cell at its fixed size
		// however wide the column is.
		ButtonBarBuilder builder = new ButtonBarBuilder(panel);
		builder.addGlue();
		builder.addFixed(button);
		builder.addGlue();
		button.setPreferredSize(ButtonRenderer.BUTTON_SIZE);
		button.setMargin(ButtonRenderer.BUTTON_MARGIN);
		// Non-opaque so the table's cell background shows around the button; size, margin and
		// border are shared with the renderer so editing does not shift the look.
		panel.setOpaque(false);
		panel.setBorder(ButtonRenderer.BORDER);
	}

	/**
	 * The button holds no data, so editing never writes a value back into the model.
	 */
	public Object getCellEditorValue() {
		return null;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		return panel;
	}

	/**
	 * Any event starts editing, so a single click reaches the button.
	 */
	public boolean isCellEditable(EventObject event) {
		return true;
	}

}
