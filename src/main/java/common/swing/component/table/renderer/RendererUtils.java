/*
 * Empty cell-margin borders with insets in top, left, bottom, right order; the focused left
 * variant has a left inset of 2 instead of 3.
 */
package common.swing.component.table.renderer;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class RendererUtils {
	public static final Border leftMarginBorder = BorderFactory.createEmptyBorder(1, 3, 0, 2);
	public static final Border focusedLeftMarginBorder = BorderFactory.createEmptyBorder(1, 2, 0, 2);

	public static final Border focusedCenterMarginBorder = BorderFactory.createEmptyBorder(1, 2, 0, 1);
	public static final Border focusedRightMarginBorder = BorderFactory.createEmptyBorder(1, 3, 0, 1);
}
