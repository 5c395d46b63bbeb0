/*
 * Paints a tooltip as a rounded box with a small triangle pointing up from its top edge. updateUI
 * makes the component non-opaque and sets a border whose top inset reserves room for the pointer.
 * It also hooks a listener that makes a hosting JWindow's background transparent once shown, so
 * only the painted shape is visible. paintComponent fills and outlines that shape before the text
 * is drawn over it.
 */
package common.swing.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class BalloonTooltip extends JToolTip {
  
  private HierarchyListener listener;
  
  /**
   * Для корректной отрисовки внутренней части тултипа.
   */
  @Override
  public void updateUI() {
    // Drops the listener added by an earlier updateUI so only one stays attached; AWT ignores a
    // null listener.
    removeHierarchyListener(listener);
    super.updateUI();
    listener = event -> {
      Component component = event.getComponent();
      if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && component.isShowing()) {
        final Window windowAncestor = SwingUtilities.getWindowAncestor(component);
        if (windowAncestor instanceof JWindow) {
          final JWindow win = (JWindow) windowAncestor;
          win.setBackground(new Color(0, true));
        }
      }
    };
    addHierarchyListener(listener);
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(8, 5, 0, 5));
  }
  
  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    d.height = 28;
    return d;
  }
  
  @Override
  public void paintComponent(final Graphics g) {
    Shape shape = makeBalloonShape();
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setColor(getBackground());
    g2d.fill(shape);
    g2d.setColor(getForeground());
    g2d.draw(shape);
    g2d.dispose();
    super.paintComponent(g);
  }
  
  private Shape makeBalloonShape() {
    final Insets insets = getInsets();
    // Subtracting 1 keeps the outline inside the bounds. With insets top 8 and left 5, h1 is 4 and
    // the triangle is (13,0), (9,4), (17,4). The box starts at y 4 with corner arcs of 8.
    final int width = getWidth() - 1, height = getHeight() - 1, h1 = insets.top / 2;
    final Polygon p = new Polygon();
    p.addPoint(insets.left + h1 + h1, 0);
    p.addPoint(insets.left + h1, h1);
    p.addPoint(insets.left + h1 + h1 + h1, h1);
    final Area area = new Area(
        new RoundRectangle2D.Float(0, h1, width, height - insets.bottom - h1, insets.top, insets.top));
    area.add(new Area(p));
    return area;
  }
}
