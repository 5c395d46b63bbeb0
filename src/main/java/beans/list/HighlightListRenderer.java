/*
 * List renderer that draws values in a highlighted set with a chosen foreground colour and all
 * other values in the list's own foreground. It then hands the cell to an optional
 * BackgroundHighlighter.
 */
package beans.list;

import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class HighlightListRenderer<T> extends DefaultListCellRenderer {

	/**
	 * Empty until setHighlightedItems is called, so nothing is highlighted by default.
	 */
	private Set<T> highlightedItems = Collections.emptySet();

	private BackgroundHighlighter backgroundHighlighter;

	private Color highlightForeground = Colors.RICH_BLUE;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {

		Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (highlightedItems.contains(value)) {
			result.setForeground(highlightForeground);
		} else {
			// Resetting is needed because the same component is reused for every cell; this also
			// overrides the selection foreground set by the superclass.
			result.setForeground(list.getForeground());
		}
		if (backgroundHighlighter != null) {
			backgroundHighlighter.hightlighBackground(result, value, isSelected);
		}
		return result;
	}

	public void setHighlightedItems(Set<T> highlightedItems, Color highlightForeground) {
		this.highlightedItems = highlightedItems;
		this.highlightForeground = highlightForeground;
	}

	public void setBackgroundHighlighter(BackgroundHighlighter backgroundHighlighter) {
		this.backgroundHighlighter = backgroundHighlighter;
	}
}
