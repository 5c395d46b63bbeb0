/*
 * Renders Money values as right-aligned styled text at a set precision, and anything else as empty
 * text. A ",00" tail is greyed, and results of "0,00" or "0" are shown as empty.
 */
package common.swing.component.table.renderer;

import com.jidesoft.swing.StyleRange;

import common.base.Money;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.util.Colors;

public class MoneyRenderer extends StyledLabelRenderer implements CustomizableTableCellRenderer {
	private int precision;

	public MoneyRenderer() {
		this(2);
	}

	public MoneyRenderer(int precision) {
		this.precision = precision;
		setHorizontalAlignment(HorizontalAlignment.Right);
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		setHorizontalAlignment(horizontalAlignment.value);
	}

	@Override
	protected void setValue(Object object) {
		if (object instanceof Money)
			super.setValue(formatMoney((Money) object));
		else
			super.setValue("");
	}

	protected String formatMoney(Money money) {
		String s = money.format(precision);

		// The style is chosen before zero results are blanked: "12,00" greys the range starting at
		// 2 with length 3, while "0,00" clears all styles.
		if (!"0,00".equals(s) && s.endsWith(",00"))
			setStyle(new StyleRange(s.length() - 3, 3, Colors.PASTEL_GRAY));
		else
			clearStyle();

		if ("0,00".equals(s) || "0".equals(s))
			s = "";

		return s;
	}

	protected void clearStyle() {
		setStyleRanges(null);
	}

	protected void setStyle(StyleRange range) {
		setStyleRanges(new StyleRange[] { range });
	}

	/**
	 * The new precision is used from the next render on.
	 */
	public void setPrecision(int precision) {
		this.precision = precision;
	}
}
