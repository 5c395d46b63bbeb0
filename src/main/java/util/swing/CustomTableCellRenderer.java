package util.swing;

import javax.swing.table.TableCellRenderer;

/**
 * Renderer that decorates the component of another (base) renderer, chosen per cell by the table.
 */
public abstract class CustomTableCellRenderer implements TableCellRenderer {

	protected TableCellRenderer baseRenderer;

	public void setBaseRenderer(TableCellRenderer baseRenderer) {
		this.baseRenderer = baseRenderer;
	}
}
