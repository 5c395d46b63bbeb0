/*
 * Abstract renderer that asks a subclass, or the function given to create, for a StyledValue per
 * cell, then shows its text with its style ranges.
 */
package common.swing.component.table.renderer;

import com.jidesoft.swing.StyleRange;

import common.swing.component.table.model.HorizontalAlignment;

import java.awt.Component;
import java.util.List;
import java.util.function.Function;

import javax.swing.JTable;

public abstract class StyledValueRenderer<BO> extends StyledLabelRenderer implements CustomizableTableCellRenderer {

	public static <T> StyledValueRenderer<T> create(Function<T, StyledValue> func) {
		return new StyledValueRenderer<T>() {
			@Override
			public StyledValue getStyledValueFor(T object) {
				return func.apply(object);
			}
		};
	}

	public abstract StyledValue getStyledValueFor(final BO object);

	@Override
	public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The unchecked cast does not check the type here, so a value of the wrong type fails only
		// where getStyledValueFor uses it.
		final StyledValue styledValue = getStyledValueFor((BO) value);
		
		// The parent renders the plain text first. Clearing styles after that step and before
		// adding the new ones keeps ranges from the previous cell off this one.
		final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, styledValue.getValue(), isSelected, hasFocus, row, column);
		
		this.clearStyleRanges();
		
		final List<StyleRange> style = styledValue.getStyle();
		// One range is added directly and several as an array; an empty list leaves the label
		// unstyled.
		if (style.size() > 0) {
			if (style.size() == 1) {
				this.addStyleRange(style.get(0));
			} else {
				this.addStyleRanges(style.toArray(new StyleRange[0]));
			}
		}
		
		return tableCellRendererComponent;
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		setHorizontalAlignment(horizontalAlignment.value);
	}
	
}
