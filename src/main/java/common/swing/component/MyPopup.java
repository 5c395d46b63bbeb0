/*
 * JidePopup whose start location, for QuickEdit's Up position only, is shifted 27 pixels higher
 * than the computed point, while other alignments keep JidePopup's location.
 */
package common.swing.component;

import com.jidesoft.popup.JidePopup;

import common.swing.quickedit.QuickEdit;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class MyPopup extends JidePopup {

  @Override
  protected Point getDisplayStartLocation(Rectangle bounds, Dimension popupSize, int horizontalAlignment) {
    Point p = super.getDisplayStartLocation(bounds, popupSize, horizontalAlignment);

    if (horizontalAlignment == QuickEdit.Position.Up.pos)
      p.setLocation(p.x, p.y - 27); // shift the popup further up

    return p;
  }

}
