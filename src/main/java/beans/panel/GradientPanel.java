/*
 * Replaces the default background painting with three gradient fills of the current clip. The
 * first fill uses the two constant colors, and the next two layer a translucent blue gradient in
 * two parts that meet at mid-height. super.paintComponent is not called, so only these fills form
 * the background. The caller's Paint is restored at the end.
 */
package beans.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {
    private static final Color GRADIENT1_START = new Color(0xb0adea);
    private static final Color GRADIENT1_END   = new Color(0xb0adea);

    @Override
    public void paintComponent(final Graphics g) {
        final int w = getWidth();
        final int h = getHeight();
        final Color color1 = GRADIENT1_START;
        final Color color2 = GRADIENT1_END;
        final Graphics2D g2d = (Graphics2D) g;
        final GradientPaint gp = new GradientPaint(0, 0, color1, 0, h, color2);

        final Paint storedPaint = g2d.getPaint();
        g2d.setPaint(gp);
        // Filling getClip() touches only the region being repainted, not necessarily the whole
        // panel.
        g2d.fill(g2d.getClip());

        final Color color2_1 = new Color(183, 208, 234, 200);
        final Color color2_2 = new Color(0xdce5ff);
        // GradientPaint is acyclic by default, so beyond h/2 this fill keeps the end color, and
        // the next fill paints over the clip again on top of it.
        g2d.setPaint(new GradientPaint(0, 0, color2_2, 0, h / 2, color2_1));
        g2d.fill(g2d.getClip());
        g2d.setPaint(new GradientPaint(0, h / 2, color2_1, 0, h, color2_2));
        g2d.fill(g2d.getClip());
        g2d.setPaint(storedPaint);
    }
}
