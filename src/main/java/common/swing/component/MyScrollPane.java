/*
 * Wraps a view in a JScrollPane whose vertical bar moves 10 units per scroll step unless another
 * step is given, and which by default never shows a horizontal bar.
 */
package common.swing.component;

import java.awt.Component;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * Scroll pane with a faster vertical wheel step; by default it scrolls vertically only.
 */
public class MyScrollPane extends JScrollPane {

  private static final int UNIT_INCREMENT = 10;

  public MyScrollPane(Component view) {
    this(view, true);
  }

  public MyScrollPane(Component view, boolean verticalOnly) {
    super(view);
    getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
    if (verticalOnly)
      setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
  }

  public MyScrollPane(Component view, Border border, boolean verticalOnly) {
    this(view, border, verticalOnly, UNIT_INCREMENT);
  }

  public MyScrollPane(Component view, Border border, boolean verticalOnly, int unitIncrement) {
    // This delegates first so that the default step and the scrollbar policy are set, then applies
    // the given step; in the reverse order the step would be reset to 10.
    this(view, verticalOnly);
    setBorder(border);
    getVerticalScrollBar().setUnitIncrement(unitIncrement);
  }

  public void scrollDown() {
    JScrollBar bar = getVerticalScrollBar();
    // Setting the value to the maximum shows the bottom, because the bar's model clamps the value
    // so that the value plus the visible extent stays within the maximum.
    bar.setValue(bar.getMaximum());
  }
}
