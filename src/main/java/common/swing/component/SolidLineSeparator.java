/*
 * Paints a one-pixel solid line in a chosen color along the top edge of a horizontal separator or
 * the left edge of a vertical one. The preferred size is one pixel thick and zero long, so the
 * layout decides the length.
 */
package common.swing.component;

import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSeparator;

/**
 * Componente JSeparator draws a horizontal or vertical separator.
 *
 */
@SuppressWarnings("serial")
public class SolidLineSeparator extends JSeparator {
  private Color color;

  /**
   * The constructors without an orientation keep JSeparator's horizontal default.
   */
  public SolidLineSeparator() {
    this(Color.BLACK);
  }

  public SolidLineSeparator(Color color) {
    this.color = color;
  }

  public SolidLineSeparator(int orientation, Color color) {
    super(orientation);
    this.color = color;
  }

  protected void paintComponent(Graphics g) {
    Dimension d = getSize();
    if (getOrientation() == JSeparator.VERTICAL) {
      g.setColor(color);
      g.drawLine(0, 0, 0, d.height);
    } else {
      g.setColor(color);
      g.drawLine(0, 0, d.width, 0);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    if (getOrientation() == JSeparator.VERTICAL) {
      return new Dimension(1, 0);
    } else {
      return new Dimension(0, 1);
    }
  }

  public static SolidLineSeparator gray() {
    return new SolidLineSeparator(Colors.GRAY);
  }
}
