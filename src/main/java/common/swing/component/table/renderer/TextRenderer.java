/*
 * Default cell renderer that flattens multi-line strings before display, with its alignment also
 * settable through HorizontalAlignment.
 */
package common.swing.component.table.renderer;

import common.swing.component.table.model.HorizontalAlignment;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for display text into a column in a table.
 * Replaces line breaks by " / ".
 */
public class TextRenderer extends DefaultTableCellRenderer implements CustomizableTableCellRenderer {
    @Override
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        setHorizontalAlignment(horizontalAlignment.value);
    }

    @Override
    protected void setValue(Object value) {
        if (value instanceof String) {
            String val = (String)value;
            // For example, "a\nb" becomes "a / b", while "a\r\nb" keeps the '\r' and becomes "a\r
            // / b". Non-string values pass through unchanged.
            if (val.contains("\n")) {
                val = val.replace("\n", " / ");
                value = val;
            }
        }

        super.setValue(value);
    }
}
