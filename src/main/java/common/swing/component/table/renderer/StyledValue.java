/*
 * Pairs cell text with style ranges for a styled label. Builder gathers plain and coloured text
 * segments and records each coloured segment's offset and length in the growing text, so ranges
 * line up with the final string.
 */
package common.swing.component.table.renderer;

import com.google.common.collect.Lists;
import com.jidesoft.swing.StyleRange;

import common.base.util.Match;

import java.awt.Color;
import java.awt.Font;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class StyledValue {
	/**
	 * One shared instance with empty text and the immutable empty style list.
	 */
	private static final StyledValue EMPTY = new StyledValue("");

	public static StyledValue empty() {
		return EMPTY;
	}


	private final String value;
	private final List<StyleRange> style;
	
	public StyledValue(final String value, final List<StyleRange> style) {
		this.value = value;
		this.style = style;
	}
	
	public StyledValue(final String value, final StyleRange style) {
		this(value, Collections.singletonList(style));
	}
	
	public StyledValue(final String value) {
		this(value, Collections.emptyList());
	}

	public String getValue() {
		return value;
	}

	public List<StyleRange> getStyle() {
		return style;
	}
	
	public static StyledValue of(final String value) {
		return new StyledValue(value);
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	
	public static class Builder {
		private final StringBuilder buffer;
		private final List<StyleRange> styles;
		
		public Builder() {
			this.buffer = new StringBuilder();
			this.styles = Lists.newArrayList();
		}
		
		public Builder append(final String string, final Color color) {
			this.append(string, color, false);
			return this;
		}
		
		public Builder append(final String string, final Color color, final boolean bold) {
			if (!string.isEmpty()) {
				// The range starts at the buffer length before the append: appending "ab" then
				// coloured "cde" gives a range starting at 2 with length 3. An empty string adds
				// no range.
				final StyleRange style = new StyleRange(this.buffer.length(), string.length(), (bold) ? Font.BOLD : Font.PLAIN, color);
				this.styles.add(style);
				this.buffer.append(string);
			}
			return this;
		}
		
		public Builder append(final String value, final Optional<Color> color) {
			// A present colour takes the coloured append, and an absent one a plain append with no
			// range.
			Match.match(color).some(c -> this.append(value, c)).none(() -> this.append(value));
			return this;
		}
		
		public Builder append(final String string) {
			this.buffer.append(string);
			return this;
		}
		
		public StyledValue build() {
			// The builder's own list is passed on, not a copy, so later appends also change the
			// built value's styles.
			return new StyledValue(this.buffer.toString(), this.styles);
		}
		
		public boolean isEmpty() {
			return this.buffer.length() == 0;
		}
	}
}
