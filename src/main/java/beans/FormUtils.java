package beans;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JScrollPane;

public class FormUtils {

	// Отступы для JFrame
	public static final int BORDER_GAP = 32;
	/**
	 * Added once per JScrollPane found, and once more for the form itself.
	 */
	private static final int SCROLL_BORDER_GAP = 4;// Рамочка у JScrollPane

	/**
	 * Узнать высоту формы на основе высоты ее первой панели.
	 */
	public static int getFormHeight(Container form) {
		Component firstPanel = null;
		if (form.getComponentCount() > 0)
			firstPanel = form.getComponent(0);
		if (firstPanel != null)
			return getHeight(firstPanel);
		
		return 0;
	}
	
	/**
	 * Preferred height plus BORDER_GAP, SCROLL_BORDER_GAP, and 4 for each nested JScrollPane; for
	 * example, 200 with one scroll pane gives 200+4+32+4 = 240. Returns 0 for null.
	 */
	public static int getHeight(Component c) {
		if (c == null)
			return 0;

		int gaps = getScrollPaneGaps(c);

		// Высота панели вместе с ее отступами
		int panelHeight = (int) c.getPreferredSize().getHeight();
		return panelHeight + gaps + BORDER_GAP + SCROLL_BORDER_GAP;
	}

	/**
	 * Узнать размер с которым надо считаться из-за рамки у JScrollPane.
	 */
	private static int getScrollPaneGaps(Component c) {
		int result = 0;

		if (c instanceof Container) {
			Container container = (Container) c;
			for (int i = 0; i < container.getComponentCount(); ++i) {
				Component component = container.getComponent(i);
				if (component instanceof JScrollPane)
					result += SCROLL_BORDER_GAP;
				else if (component instanceof Container)
					result += getScrollPaneGaps(component);
			}
		}

		return result;
	}
}
