/*
 * When opaque, fills the panel with a diagonal gradient from white at the top-left to the
 * look-and-feel "control" color at the bottom-right. Yellow is used when no "control" color is
 * defined, and the caller's Paint is restored afterwards.
 */
package beans.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class SimpleGradientPanel extends JPanel {
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!isOpaque()) {
			return;
		}
		Color controlColor = UIManager.getColor("control");
		if (controlColor == null) {
			controlColor = Color.YELLOW;
		}

		int width = getWidth();
		int height = getHeight();
		Graphics2D g2d = (Graphics2D) g;

		Paint oldPaint = g2d.getPaint();
		g2d.setPaint(new GradientPaint(0, 0, Color.white, width, height, controlColor));
		g2d.fillRect(0, 0, width, height);
		g2d.setPaint(oldPaint);
	}
}
