/*
 * Sizes Swing forms from their preferred sizes and scales widths to the window. A height is the
 * component's preferred height plus fixed padding: BORDER_GAP, one SCROLL_BORDER_GAP, and another
 * 4 pixels for each JScrollPane found among its descendants.
 */
package common.swing.form;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JScrollPane;

public class FormUtils {
    public static final int BORDER_GAP = 32;
    private static final int SCROLL_BORDER_GAP = 4;
    public static final int WINDOW_MIN_WIDTH = 1024;

    /**
     * Measures only the child at index 0; an empty container gives 0.
     */
    public static int getFormHeight(Container component) {
        Component lastComponent = null;
        if (component.getComponentCount() > 0) {
            lastComponent = component.getComponent(0);
        }
        if (lastComponent != null) {
            return getHeight(lastComponent);
        }
        return 0;
    }

    public static int getHeight(Component component) {
        if (component == null) {
            return 0;
        }
        int scrollHeight = getScrollPaneGaps(component);
        // Example: preferred height 200 with one nested JScrollPane gives 200 + 4 + 32 + 4 = 240.
        return (int) component.getPreferredSize().getHeight() + scrollHeight + BORDER_GAP + SCROLL_BORDER_GAP;
    }

    private static int getScrollPaneGaps(Component component) {
        int result = 0;
        if (component instanceof Container) {
            Container container = (Container) component;
            for (int i = 0; i < container.getComponentCount(); i++) {
                Component child = container.getComponent(i);
                // A scroll pane adds one gap and is not searched further; the component passed in
                // is never counted itself.
                if (child instanceof JScrollPane) {
                    result += SCROLL_BORDER_GAP;
                } else if (child instanceof Container) {
                    result += getScrollPaneGaps(child);
                }
            }
        }
        return result;
    }

    /** Relative width scale. */
    public static int rw(int pixels, int parentWidth) {
        return rw(pixels, (int) (pixels * 1.5), parentWidth);
    }

    /** Relative width scale. */
    public static int rw(int pixels, int maxPixels, int parentWidth) {
        // Example: rw(100, 2048) gives ratio 2, so 200, capped to the default maximum 150; at
        // width 1280 it gives 125; at 1024 or less it returns 100 unchanged.
        double widthRatio = parentWidth / (double) WINDOW_MIN_WIDTH;
        if (widthRatio > 1) {
            return (int) Math.min(widthRatio * pixels, maxPixels);
        }
        return pixels;
    }
}
