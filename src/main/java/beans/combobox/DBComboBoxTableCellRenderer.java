/*
 * Renders table cells exactly as DefaultTableCellRenderer does.
 */
package beans.combobox;

import javax.swing.table.DefaultTableCellRenderer;

public class DBComboBoxTableCellRenderer extends DefaultTableCellRenderer {
    
    @Override
    public void setValue(Object value) {
        super.setValue(value);
    }
}
