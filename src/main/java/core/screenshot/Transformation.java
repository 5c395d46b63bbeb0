package core.screenshot;

/**
 * A change of a frame's rectangle: deltas of x, y, width and height.
 */
public class Transformation
{
  public final int dx;
  public final int dy;
  public final int dw;
  public final int dh;

  public Transformation(int dx, int dy, int dw, int dh)
  {
    this.dx = dx;
    this.dy = dy;
    this.dw = dw;
    this.dh = dh;
  }

  /**
   * True when it changes nothing.
   */
  public boolean isEmpty()
    {return dx == 0 && dy == 0 && dw == 0 && dh == 0;}
}
