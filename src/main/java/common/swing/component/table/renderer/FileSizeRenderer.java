/*
 * Right-aligns Long values with the default locale's digit grouping; null and zero show empty, and
 * other types fall back to the default toString text.
 */
package common.swing.component.table.renderer;

import java.text.NumberFormat;

import javax.swing.table.DefaultTableCellRenderer;

public class FileSizeRenderer extends DefaultTableCellRenderer {

	private NumberFormat formatter;

	public FileSizeRenderer() {
		formatter = NumberFormat.getInstance();
		setHorizontalAlignment(RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		if (value == null)
			setText("");
		else if (value instanceof Long) {
			if (((long) (Long) value) == 0L)
				setText("");
			else
				setText(formatter.format((long) (Long) value));
		} else {
			super.setValue(value);
		}
	}

}
