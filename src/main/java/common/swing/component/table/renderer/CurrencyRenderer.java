/*
 * Formats BigDecimal cells as grouped decimal text, right-aligned in a styled label. Zero shows
 * empty, or "0" when showZero is set, and a non-BigDecimal value shows empty. Trailing zeros are
 * either cut off or, for a ",00" tail, greyed by a style range.
 */
package common.swing.component.table.renderer;

import com.jidesoft.swing.StyleRange;

import common.swing.component.table.model.HorizontalAlignment;
import common.swing.util.Colors;

import java.math.BigDecimal;

public class CurrencyRenderer extends StyledLabelRenderer implements CustomizableTableCellRenderer {
	/**
	 * The precision constructor and setPrecision replace only the fraction digit count, so
	 * precision 3 gives "%1$,.3f".
	 */
	private String pattern = "%1$,.2f";
	private boolean showZero;
	private boolean cutLastZeros;

	public static CurrencyRenderer showingZero() {
		return new CurrencyRenderer(true);
	}

	public CurrencyRenderer() {
		setHorizontalAlignment(RIGHT);
	}

	public CurrencyRenderer(boolean showZero) {
		this();
		this.showZero = showZero;
	}

	public CurrencyRenderer(int precision, boolean cutLastZeros) {
		this();
		pattern = createPattern(precision);
		this.cutLastZeros = cutLastZeros;
	}

	private String createPattern(int precision) {
		return "%1$,." + precision + "f";
	}

	public void setPrecision(int precision) {
		pattern = createPattern(precision);
	}

	@Override
	protected void setValue(Object money) {
		String s = "";
		if (money instanceof BigDecimal) {
			// compareTo ignores scale, so 0 and 0.00 both count as zero.
			if (BigDecimal.ZERO.compareTo((BigDecimal) money) == 0) {
				if (showZero)
					s = "0";
				setStyleRanges(null);
			} else {
				try {
					s = String.format(pattern, (BigDecimal) money);
				} catch (IllegalArgumentException e) {
				}

				// Trailing zeros are stripped, and a bare ',' goes with them: "1.234,500" becomes
				// "1.234,5" and "12,000" becomes "12".
				if (cutLastZeros) {
					if (s.length() > 2 && s.contains(",")) {
						int index = s.length() - 1;
						while (index > -1 && s.charAt(index) == '0')
							--index;
						if (index != -1 && index != s.length() - 1) {
							if (index != 0 && s.charAt(index) == ',')
								--index;
							s = s.substring(0, index + 1);
						}
					}
				} else if (!"0,00".equals(s) && s.endsWith(",00"))
					setStyleRanges(new StyleRange[] { new StyleRange(s.length() - 3, 3, Colors.PASTEL_GRAY) });
				else
					setStyleRanges(null);
			}
		}

		// Catches small values that round to zero, e.g. 0.001 at two digits formats as "0,00" and
		// shows empty.
		if ("0,00".equals(s))
			s = "";
		super.setValue(s);
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		setHorizontalAlignment(horizontalAlignment.value);
	}
}
