package common.swing.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Small down-pointing triangle, like the arrow of a combo box.
 */
public class ComboBoxIcon implements Icon {
    private static final int WIDTH = 7;
    private static final int HEIGHT = 4;
    private final Color color;

    public ComboBoxIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(c != null && !c.isEnabled() ? Colors.GRAY : color);
        // Each line is one pixel shorter on both sides, so 7 px wide gives a 4 px high triangle.
        for (int i = 0; i < HEIGHT; i++) {
            g.drawLine(x + i, y + i, x + WIDTH - 1 - i, y + i);
        }
    }

    @Override
    public int getIconWidth() {
        return WIDTH;
    }

    @Override
    public int getIconHeight() {
        return HEIGHT;
    }
}
