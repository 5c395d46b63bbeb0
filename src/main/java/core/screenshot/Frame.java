/*
 * Base for a drawable selection box that pairs a mutable geometric shape with stroke settings
 * (line width, dash length, gap length, colour). Subclasses supply the filled outline and the
 * inset border outline. Moves and resizes both go through transform, which rewrites the shared
 * shape in place.
 */
package core.screenshot;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RectangularShape;

abstract class Frame
{
  /**
   * Mutable geometry shared by reference; transform edits this object, so every holder of it sees
   * the new bounds.
   */
  public final RectangularShape rectangle;

  public final int lineWidth;
  public final float dash;
  public final float hole;
  public final Color color;

    public Frame(RectangularShape rectangle, int lineWidth, float dash, float hole, Color color)
    {
      this.rectangle = rectangle;
      this.lineWidth = lineWidth;
      this.dash = dash;
      this.hole = hole;
      this.color = color;
    }

  public Shape getRectangleShape()
    {return rectangle;}

  /**
   * Casts the double coordinate to int, dropping any fraction toward zero.
   */
  public int getX()
    {return (int) rectangle.getX();}

  public int getY()
    {return (int) rectangle.getY();}

  public int getWidth()
    {return (int) rectangle.getWidth();}

  public int getHeight()
    {return (int) rectangle.getHeight();}

  /**
   * Adds the four deltas to the truncated integer position and size. With x 20, dx -5 and dw 5,
   * the result is x 15 and a width 5 larger, so the right edge stays where it was.
   */
  public void transform(Transformation transformation)
  {
    rectangle.setFrame(
      getX() + transformation.dx,
      getY() + transformation.dy,
      getWidth() + transformation.dw, getHeight() + transformation.dh
    );
  }

  public abstract Shape getShape();
  public abstract Shape getBorderShape();
  public Rectangle getBounds()
    {return rectangle.getBounds();}
}
