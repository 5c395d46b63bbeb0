/*
 * Orange highlight with rounded corners and a 1-pixel dashed stroke; its outlines are rebuilt from
 * the truncated integer geometry with a fixed corner arc of 12.
 */
package core.screenshot;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

class HighlightingFrame extends Frame
{
  private static final int arc = 12;

    public HighlightingFrame(int x, int y, int width, int height)
      {super(new RoundRectangle2D.Double(x, y, width, height, arc, arc), 1, 10f, 3f, Color.ORANGE);}

  @Override
  public Shape getBorderShape()
  {
    // With line width 1, integer division makes halfLineWidth 0, so the border outline matches the
    // shape.
    int halfLineWidth = lineWidth/2;
    return new RoundRectangle2D.Double(
      getX() + halfLineWidth, getY() + halfLineWidth,
      getWidth() - 2*halfLineWidth,
      getHeight() - 2*halfLineWidth,
      arc, arc
    );
  }

  @Override
  public Shape getShape()
    {return new RoundRectangle2D.Double(getX(), getY(), getWidth(), getHeight(), arc, arc);}
}
