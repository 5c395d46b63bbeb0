/*
 * Callback letting a list renderer recolour a cell's background for its value and selection state.
 */
package beans.list;

import java.awt.Component;

public interface BackgroundHighlighter {
	void hightlighBackground(Component component, Object value, boolean isSelected);
}
