/*
 * Installs a painting component as a dialog's glass pane and drives it from the dialog's resize
 * events. Each resize stores the new size text, shows and repaints the pane, and restarts a
 * one-shot timer that hides the pane again.
 */
package common.swing.form;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * Development aid: while a dialog is being resized its glass pane shows the current size in the
 * bottom right corner; the label disappears a moment after the resizing stops.
 */
public class ResizeGlassPane extends JComponent {
	private static final int HIDE_DELAY = 1500;
	private String text = "";

	public static void registerFrame(JDialog frame) {
		ResizeGlassPane pane = new ResizeGlassPane();
		frame.setGlassPane(pane);
		// There is one timer per dialog, and every resize event restarts it, so the pane hides
		// only after HIDE_DELAY ms without any resize.
		Timer hideTimer = new Timer(HIDE_DELAY, e -> pane.setVisible(false));
		hideTimer.setRepeats(false);
		frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				pane.text = frame.getWidth() + " x " + frame.getHeight();
				pane.setVisible(true);
				pane.repaint();
				hideTimer.restart();
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Painting goes to a copy of the Graphics, so the antialiasing hint and colours stay off
		// other painting; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm = g2.getFontMetrics();
		// The box is the text width plus 6 px on each side and the font height plus 3 px above and
		// below, placed 8 px from the right and bottom edges; for example, a 60 px text gives w =
		// 72 and x = getWidth() - 80.
		int w = fm.stringWidth(text) + 12;
		int h = fm.getHeight() + 6;
		int x = getWidth() - w - 8;
		int y = getHeight() - h - 8;
		g2.setColor(new Color(0, 0, 0, 160));
		g2.fillRoundRect(x, y, w, h, 8, 8);
		g2.setColor(Color.WHITE);
		g2.drawString(text, x + 6, y + 3 + fm.getAscent());
		g2.dispose();
	}
}
