/*
 * Callback to adjust a rendered cell component using its value, state and position.
 */
package beans.table2.renderer;

import javax.swing.JComponent;

public interface MyRenderer {
	public void customizeRenderedComponent(JComponent renderedComponent, Object value, boolean isSelected, boolean hasFocus, int row, int column);
}
