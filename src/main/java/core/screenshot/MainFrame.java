/*
 * Main selection box backed by an integer java.awt.Rectangle and drawn with a 4-pixel dashed
 * stroke. The getters read the int fields directly instead of casting doubles.
 */
package core.screenshot;

import common.swing.util.Colors;

import java.awt.Rectangle;
import java.awt.Shape;

class MainFrame extends Frame
{
  /**
   * The casts in the getters rely on this constructor always storing a Rectangle.
   */
  public MainFrame(int x, int y, int width, int height)
    {super(new Rectangle(x, y, width, height), 4, 10f, 10f, Colors.MILD_BLUE);}

  @Override
  public int getX()
    {return ((Rectangle)rectangle).x;}

  @Override
  public int getY()
    {return ((Rectangle)rectangle).y;}

  @Override
  public int getWidth()
    {return ((Rectangle)rectangle).width;}

  @Override
  public int getHeight()
    {return ((Rectangle)rectangle).height;}

  @Override
  public Shape getShape()
    {return new Rectangle(getX(), getY(), getWidth(), getHeight());}

  @Override
  public Shape getBorderShape()
  {
    // With width 4 this is 2, so the border is inset 2 px on each side and shrinks by 4 in each
    // dimension.
    int halfLineWidth = lineWidth/ 2;
    return new Rectangle(
      getX() + halfLineWidth, getY() + halfLineWidth,
      getWidth() - 2*halfLineWidth, getHeight() - 2*halfLineWidth
    );
  }
}
