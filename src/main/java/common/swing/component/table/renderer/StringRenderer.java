/*
 * Default table cell renderer whose alignment can also be set through HorizontalAlignment, which
 * passes the enum's value to the Swing setter.
 */
package common.swing.component.table.renderer;

import common.swing.component.table.model.HorizontalAlignment;

import javax.swing.table.DefaultTableCellRenderer;

public class StringRenderer extends DefaultTableCellRenderer implements CustomizableTableCellRenderer {

    @Override
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        setHorizontalAlignment(horizontalAlignment.value);
    }
}
