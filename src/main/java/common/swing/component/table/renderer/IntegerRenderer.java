/*
 * Right-aligned integer renderer that can group thousands. Null shows empty, and an Integer zero
 * does too unless showZero() was called.
 */
package common.swing.component.table.renderer;

import common.swing.component.table.model.HorizontalAlignment;

import javax.swing.table.DefaultTableCellRenderer;

public class IntegerRenderer extends DefaultTableCellRenderer implements CustomizableTableCellRenderer {
	private final boolean splitThousands;
	private boolean showZero;

	public static IntegerRenderer createWithThousandSplit() {
		return new IntegerRenderer(true);
	}

	public static IntegerRenderer create() {
		return new IntegerRenderer();
	}

	public IntegerRenderer() {
		this(false);
	}

	/**
	 * Changes this renderer and returns it, so it can be chained after create() or
	 * createWithThousandSplit().
	 */
	public IntegerRenderer showZero() {
		this.showZero = true;
		return this;
	}

	private IntegerRenderer(boolean splitThousands) {
		this.splitThousands = splitThousands;
		setHorizontalAlignment(RIGHT);
	}

	@Override
	public void setValue(Object value) {
		// Only an Integer zero is hidden; a Long or Short zero still prints "0".
		if (value == null || (!showZero && value instanceof Integer && ((Integer) value).intValue() == 0)) {
			setText("");
		} else {
			if (splitThousands) {
				// "%,d" uses the default locale's grouping, e.g. 1234567 becomes "1,234,567" in an
				// English locale, and it accepts integral values only.
				setText(String.format("%,d", value));
			} else {
				super.setValue(value);
			}
		}
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		setHorizontalAlignment(horizontalAlignment.value);
	}
}
