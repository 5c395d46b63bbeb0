package forms;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Simple overlay that fades out when presenting a component.
 */
public class LoadingGlassPane extends JComponent implements ActionListener {
  /** Timer used to tick the effect */
  private Timer ticker = null;
  /** Current opacity of the overlay */
  private int alpha = 255;
  /** The amount to change the alpha each tick */
  private int step = 127;
  /** The amount of delay between ticks (in millis) */
  private int tickerTime = 30;

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // The fill uses the full pane alpha, so the content under it shows only as the alpha drops.
    g.setColor(new Color(255, 255, 255, this.alpha));
    Rectangle clip = g.getClipBounds();
    g.fillRect(clip.x, clip.y, clip.width, clip.height);
    String message = "";
    Font f = new Font("Arial", Font.BOLD, 20);
    long tx = Math.round(20);
    long ty = Math.round(20);
    g.setFont(f);
    g.setColor(new Color(0, 0, 0, this.alpha));
    g.drawString(message, (int) tx, (int) ty);
  }
 
  /**
   * Restarts the fade from the current alpha, stopping any timer still running.
   */
  public void fadeAway() {
    if (this.ticker != null) {
      this.ticker.stop();
    }
    this.ticker = new Timer(this.tickerTime, this);
    this.ticker.start();
  }


  @Override
  public void actionPerformed(ActionEvent e) {
    // on each tick, decrease the alpha value
    if (this.alpha - this.step < 0) {
      this.ticker.stop();
      this.setVisible(false);
    }
    this.alpha -= this.step;
    this.repaint();
  }
}
