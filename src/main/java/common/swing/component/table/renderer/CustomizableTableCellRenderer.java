/*
 * Lets table code set any renderer's horizontal alignment through the shared HorizontalAlignment
 * type.
 */
package common.swing.component.table.renderer;

import common.swing.component.table.model.HorizontalAlignment;

public interface CustomizableTableCellRenderer {
	void setHorizontalAlignment(HorizontalAlignment horizontalAlignment);
}
