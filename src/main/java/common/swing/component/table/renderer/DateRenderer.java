/*
 * Turns the date and date-time types a cell may hold into centred text, first unwrapping an
 * Optional so an empty one falls through to blank text. The format string picks full or two-digit
 * years, and a null or unknown value clears the text. As a FixedWidthColumn it also gives a column
 * width for each value class.
 */
package common.swing.component.table.renderer;

import common.base.date.DateUtils;
import common.date.Date;
import common.date.OptDate;
import common.date.OptDateTime;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.util.Colors;

import java.awt.Color;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Optional;

import javax.swing.table.DefaultTableCellRenderer;

public class DateRenderer extends DefaultTableCellRenderer implements CustomizableTableCellRenderer, FixedWidthColumn {
	/**
	 * The only format compared against; any other format sends OptDate and LocalDate values to
	 * their short-year branches.
	 */
	public static final String DD_MM_YYYY = "DD.MM.YYYY";
	private final String format;
	private static final String DEFAULT_DATE_FORMAT = "DD.MM.YY";

	public DateRenderer(String format) {
		this.format = format;
		setHorizontalAlignment(CENTER);
	}

	public DateRenderer() {
		this(DEFAULT_DATE_FORMAT);
	}

	@Override
	public void setValue(Object value) {
		try {
			if (value instanceof Optional)
				value = ((Optional<?>) value).orElse(null);

			// Reset on every call because this one component is reused and the out-of-range branch
			// below paints it red.
			setForeground(Color.BLACK);
			if (value instanceof OptDate) {
				OptDate d = (OptDate) value;
				if (DD_MM_YYYY.equals(format))
					setText(d.formatFullYear());
				else
					setText(d.formatShortYear());
			} else if (value instanceof Date) {
				setText(((Date) value).format(format));
			} else if (value instanceof LocalDate) {
				LocalDate d = (LocalDate) value;
				final String s;

				if (DD_MM_YYYY.equals(format))
					s = String.format("%02d.%02d.%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
				else
					s = String.format("%02d.%02d.%02d", d.getDayOfMonth(), d.getMonthValue(), d.getYear() % 100);

				setText(s);
			} else if (value instanceof java.util.Date) {
				java.util.Date d = (java.util.Date) value;

				// A java.util.Date outside Date's accepted range is shown raw with toString, in
				// red, instead of being converted.
				if (Date.checkRange(d)) {
					setText(Date.of(d).format(format));
				} else {
					setForeground(Colors.RED);
					setText(d.toString());
				}
			} else if (value instanceof ZonedDateTime) {
				setText(DateUtils.formatDatetime((ZonedDateTime) value));
			} else if (value instanceof OptDateTime) {
				setText(((OptDateTime) value).format());
			} else {
				setText("");
			}

		} catch (IllegalArgumentException e) {
			// A formatting failure is only logged to stderr and not rethrown, so one bad value
			// does not break table painting.
			System.err.println("Can't format: " + value);
			e.printStackTrace();
		}
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		setHorizontalAlignment(horizontalAlignment.value);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int getFixedWidth(Class fromClass) {
		// Date-only classes get 80, date-time classes 110, and any other class, including null,
		// 100.
		if (fromClass == Date.class || fromClass == LocalDate.class || fromClass == OptDate.class) {
			return 80;
		} else if (fromClass == OptDateTime.class || fromClass == ZonedDateTime.class) {
			return 110;
		}
		return 100;
	}
}
