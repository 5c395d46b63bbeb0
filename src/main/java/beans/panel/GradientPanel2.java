/*
 * When opaque, paints a horizontal gradient across the whole panel, from the background color at
 * the left edge to the look-and-feel "control" color at the right. The second constructor sets the
 * layout and the starting color. Non-opaque panels get only the default painting.
 */
package beans.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class GradientPanel2 extends JPanel {
	public GradientPanel2() {}

	public GradientPanel2(LayoutManager layoutManager, Color bgColor) {
		super(layoutManager);
		setBackground(bgColor);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!isOpaque()) {
			return;
		}
		Color controlColor = UIManager.getColor("control");
		int width = getWidth();
		int height = getHeight();
		Graphics2D g2d = (Graphics2D) g;
		Paint oldPaint = g2d.getPaint();
		// The gradient ends at x = width, so the far right edge shows the control color.
		g2d.setPaint(new GradientPaint(0, 0, getBackground(), width, 0, controlColor));
		g2d.fillRect(0, 0, width, height);
		g2d.setPaint(oldPaint);
	}
}
