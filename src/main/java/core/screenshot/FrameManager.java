/*
 * Keeps one main selection frame and an ordered list of highlight frames, and turns mouse drags
 * into clamped moves and resizes. Each operation takes the delta as old point minus new point,
 * clamps it against a bounding rectangle or a 10-pixel minimum size, and applies it through a
 * Transformation. Changes to the main frame also shift the toolbar and are refused unless the
 * result still covers every highlight plus a 5-pixel margin. The most recently added highlight is
 * the one moveLastFrame and removeLastHighlight act on.
 */
package core.screenshot;

import com.google.common.collect.Lists;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Collection;
import java.util.List;

public class FrameManager
{
  private final Frame frame;
  /**
   * Insertion order matters: the last element is the one targeted by moveLastFrame and
   * removeLastHighlight.
   */
  private final List<Frame> highlightFrames = Lists.newArrayList();
  private final ScreenshotToolbar toolbar;

  private static final int minSelectionHeight = 10;
  private static final int minSelectionWidth = 10;
  /**
   * Gap kept between highlights and the main frame's edges, applied inward for highlight moves and
   * outward for the containment check.
   */
  public static final int minDistance = 5;

    public FrameManager(Frame frame, ScreenshotToolbar toolbar)
    {
      this.frame = frame;
      this.toolbar = toolbar;
    }

    /**
     * Dispatches to main-frame or highlight movement. Highlights get borders shrunk by
     * minDistance, so a moved highlight stays at least 5 px inside them.
     */
    public void move(Frame frame, Rectangle borders, Point oldPoint, Point newPoint)
    {
      if (frame != this.frame && !highlightFrames.contains(frame))
        throw new IllegalArgumentException("Unknown frame");

      if (frame == this.frame) moveFrame(borders, oldPoint, newPoint);
      else moveHighlight(frame, addInnerDistanceToBorder(borders), oldPoint, newPoint);
    }

    /**
     * Shrinks the rectangle by minDistance on every side: borders (0,0,100,100) become
     * (5,5,90,90).
     */
    private Rectangle addInnerDistanceToBorder(Rectangle borders)
    {
      return new Rectangle(
        borders.x + minDistance,
        borders.y + minDistance,
        borders.width - 2*minDistance,
        borders.height - 2*minDistance
      );
    }

    /**
     * Grows the rectangle by minDistance on every side: a highlight at (20,20,100,30) becomes
     * (15,15,110,40).
     */
    private Rectangle addOuterDistanceBorder(Rectangle borders)
    {
      return new Rectangle(
        borders.x - minDistance,
        borders.y - minDistance,
        borders.width + 2*minDistance,
        borders.height + 2*minDistance
      );
    }

  private void moveFrame(Rectangle borders, Point oldPoint, Point newPoint)
  {
    // Vertical and horizontal parts are clamped and applied one after the other, so a diagonal
    // drag becomes two transformations, each checked on its own.
    int dx = oldPoint.x - newPoint.x;
    int dy = oldPoint.y - newPoint.y;

    if (dy != 0) moveFrameVertical(borders, dy);
    if (dx != 0) moveFrameHorizontal(borders, dx);
  }

    private void moveFrameVertical(Rectangle borders, int dy)
    {
      int dyTransform;
      // A positive delta is capped by the room left below the frame and a negative one by the room
      // above it. With borders y 0 and height 100 and a frame at y 20 with height 50, dy 40 gives
      // min(40, 30) = 30, and dy -30 gives -min(30, 20) = -20.
      if (dy > 0) dyTransform = Math.min(dy, borders.y + borders.height - frame.getY() - frame.getHeight());
      else dyTransform = -Math.min(-dy, frame.getY() - borders.y);

      Transformation transformation = new Transformation(0, dyTransform, 0, 0);
      // Moving the top edge shifts the toolbar by the same vertical amount.
      tryTransformFrame(transformation, 0, dyTransform);
    }

    private void moveFrameHorizontal(Rectangle borders, int dx)
    {
      int dxTransform;
      if (dx > 0) dxTransform = Math.min(dx, borders.x + borders.width - frame.getX() - frame.getWidth());
      else dxTransform = -Math.min(-dx, frame.getX() - borders.x);

      Transformation transformation = new Transformation(dxTransform, 0, 0, 0);
      // Horizontal moves shift the toolbar by the same amount so it keeps its place relative to
      // the frame.
      tryTransformFrame(transformation, dxTransform, 0);
    }

  /**
   * Same clamping as moveFrame, but with no toolbar shift and no containment check.
   */
  private void moveHighlight(Frame frame, Rectangle borders, Point oldPoint, Point newPoint)
  {
    int dx = oldPoint.x - newPoint.x;
    int dy = oldPoint.y - newPoint.y;

    if (dy != 0) moveHighlightVertical(frame, borders, dy);
    if (dx != 0) moveHighlightHorizontal(frame, borders, dx);
  }

    private void moveHighlightVertical(Frame frame, Rectangle borders, int dy)
    {
      int dyTransform;
      if (dy > 0) dyTransform = Math.min(dy, borders.y + borders.height - frame.getY() - frame.getHeight());
      else dyTransform = -Math.min(-dy, frame.getY() - borders.y);

      Transformation transformation = new Transformation(0, dyTransform, 0, 0);
      tryTransformHighlight(frame, transformation);
    }

    private void moveHighlightHorizontal(Frame frame, Rectangle borders, int dx)
    {
      int dxTransform;
      if (dx > 0) dxTransform = Math.min(dx, borders.x + borders.width - frame.getX() - frame.getWidth());
      else dxTransform = -Math.min(-dx, frame.getX() - borders.x);

      Transformation transformation = new Transformation(dxTransform, 0, 0, 0);
      tryTransformHighlight(frame, transformation);
    }

  /**
   * Rejects frames this manager does not hold. Unlike move, highlights are resized against the
   * borders as passed, without the inner margin.
   */
  public void resize(Frame frame, Rectangle borders, Point oldPoint, Point newPoint, Cursors cursor)
  {
    if (frame != this.frame && !highlightFrames.contains(frame))
      throw new IllegalArgumentException("Unknown frame");

    if (frame == this.frame) resizeFrame(borders, oldPoint, newPoint, cursor);
    else resizeHighlight(frame, borders, oldPoint, newPoint, cursor);
  }

    private void resizeHighlight(Frame frame, Rectangle borders, Point oldPoint, Point newPoint, Cursors cursor)
    {
      int dx = oldPoint.x - newPoint.x;
      int dy = oldPoint.y - newPoint.y;

      if (dy != 0)
      {
        // A corner cursor can change both axes in one call; Moving or Default changes nothing
        // here.
        if (Cursors.isNorthBorderResizingCursor(cursor))
          northBorderHighlightResize(frame, borders, dy);
        else if (Cursors.isSouthBorderResizingCursor(cursor))
          southBorderHighlightResize(frame, borders, dy);
      }

      if (dx != 0)
      {
        if (Cursors.isEastBorderResizingCursor(cursor))
          eastBorderHighlightResize(frame, borders, dx);
        else if (Cursors.isWestBorderResizingCursor(cursor))
          westBorderHighlightResize(frame, borders, dx);
      }
    }

      private void northBorderHighlightResize(Frame frame, Rectangle borders, int dy)
      {
        int dyTransform;
        // A positive delta pushes the top edge down, capped so the height never drops below
        // minSelectionHeight; a negative one raises it up to the top border. With height 30, dy 25
        // gives min(25, 20) = 20, leaving height 10.
        if (dy > 0) dyTransform = Math.min(dy, frame.getHeight() - minSelectionHeight);
        else dyTransform = -Math.min(-dy, frame.getY() - borders.y);

        // The y shift and the opposite height change keep the bottom edge fixed.
        Transformation transformation = new Transformation(0, dyTransform, 0, -dyTransform);
        tryTransformHighlight(frame, transformation);
      }

      private void southBorderHighlightResize(Frame frame, Rectangle borders, int dy)
      {
        int dyTransform;
        // Growing is limited by the room below the frame; shrinking stops at the minimum height.
        if (dy > 0) dyTransform = Math.min(dy, borders.y + borders.height - frame.getY() - frame.getHeight());
        else dyTransform = -Math.min(-dy, frame.getHeight() - minSelectionHeight);

        Transformation transformation = new Transformation(0, 0, 0, dyTransform);
        tryTransformHighlight(frame, transformation);
      }

      private void eastBorderHighlightResize(Frame frame, Rectangle borders, int dx)
      {
        int dxTransform;
        // Growing is limited by the room to the right; shrinking stops at minSelectionWidth.
        if (dx > 0) dxTransform = Math.min(dx, borders.x + borders.width - frame.getX() - frame.getWidth());
        else dxTransform = -Math.min(-dx, frame.getWidth() - minSelectionWidth);

        Transformation transformation = new Transformation(0, 0, dxTransform, 0);
        tryTransformHighlight(frame  , transformation);
      }

      private void westBorderHighlightResize(Frame frame, Rectangle borders, int dx)
      {
        int dxTransform;
        if (dx > 0) dxTransform = Math.min(dx, frame.getWidth() - minSelectionWidth);
        else dxTransform = -Math.min(-dx, frame.getX() - borders.x);

        // The x shift and the opposite width change keep the right edge fixed.
        Transformation transformation = new Transformation(dxTransform, 0, -dxTransform, 0);
        tryTransformHighlight(frame, transformation);
      }

  private void resizeFrame(Rectangle borders, Point oldPoint, Point newPoint, Cursors cursor)
  {
    int dx = oldPoint.x - newPoint.x;
    int dy = oldPoint.y - newPoint.y;

    if (dy != 0)
    {
      if (Cursors.isNorthBorderResizingCursor(cursor)) resizeNorth(borders, dy);
      else if (Cursors.isSouthBorderResizingCursor(cursor)) resizeSouth(borders, dy);
    }

    if (dx != 0)
    {
      if (Cursors.isEastBorderResizingCursor(cursor)) resizeEast(borders, dx);
      else if (Cursors.isWestBorderResizingCursor(cursor)) resizeWest(borders, dx);
    }
  }

    /**
     * Same clamping as northBorderHighlightResize, applied to the main frame.
     */
    private void resizeNorth(Rectangle borders, int dy)
    {
      int dyTransform;
      if (dy > 0) dyTransform = Math.min(dy, frame.getHeight() - minSelectionHeight);
      else dyTransform = -Math.min(-dy, frame.getY() - borders.y);

      Transformation transformation = new Transformation(0, dyTransform, 0, -dyTransform);
      // The toolbar follows the top edge, so only north and east resizes pass a toolbar delta;
      // south and west pass none.
      tryTransformFrame(transformation, 0, dyTransform);
    }

    private void resizeSouth(Rectangle borders, int dy)
    {
      int dyTransform;
      if (dy > 0) dyTransform = Math.min(dy, borders.y + borders.height - frame.getY() - frame.getHeight());
      else dyTransform = -Math.min(-dy, frame.getHeight() - minSelectionHeight);

      Transformation transformation = new Transformation(0, 0, 0, dyTransform);
      tryTransformFrame(transformation);
    }

    private void resizeEast(Rectangle borders, int dx)
    {
      int dxTransform;
      if (dx > 0) dxTransform = Math.min(dx, borders.x + borders.width - frame.getX() - frame.getWidth());
      else dxTransform = -Math.min(-dx, frame.getWidth() - minSelectionWidth);

      Transformation transformation = new Transformation(0, 0, dxTransform, 0);
      // Passing the width change as the toolbar x-shift keeps the toolbar aligned with the right
      // edge.
      tryTransformFrame(transformation, dxTransform, 0);
    }

    private void resizeWest(Rectangle borders, int dx)
    {
      int dxTransform;
      if (dx > 0) dxTransform = Math.min(dx, frame.getWidth() - minSelectionWidth);
      else dxTransform = -Math.min(-dx, frame.getX() - borders.x);

      Transformation transformation = new Transformation(dxTransform, 0, -dxTransform, 0);
      tryTransformFrame(transformation);
    }

  private void moveToolbar(int dx, int dy)
  {
    // Skips setLocation entirely when there is nothing to move.
    if (dx == 0 && dy == 0) return;

    Point point = toolbar.getLocation();
    toolbar.setLocation((int)point.getX() + dx, (int)point.getY() + dy);
  }

  private void tryTransformHighlight(Frame frame, Transformation transformation)
  {
    if (transformation.isEmpty()) return;
    frame.transform(transformation);
  }

  private void tryTransformFrame(Transformation transformation)
    {tryTransformFrame(transformation, 0, 0);}

  /**
   * dx and dy are the toolbar shift, which is separate from the frame transformation. The frame
   * and toolbar change together or not at all.
   */
  private void tryTransformFrame(Transformation transformation, int dx, int dy)
  {
    if (transformation.isEmpty()) return;

    boolean intersects = frameIntersectsHighlights(transformation);

      if (!intersects)
        {moveToolbar(dx, dy); frame.transform(transformation);}
  }

    /**
     * Counts as intersecting when any highlight, grown by minDistance, is not fully covered by the
     * transformed frame. Subtracting the frame area leaves an empty remainder only in the covered
     * case. With no highlights this returns false, so the transformation always proceeds.
     */
    private boolean frameIntersectsHighlights(Transformation transformation)
    {
      boolean intersects = false;
      Area frameArea = getTransformedFrameArea(frame.getBounds(), transformation);

        for (Frame highlightFrame : highlightFrames)
        {
          Area thisHighlightArea = new Area(addOuterDistanceBorder(highlightFrame.getBounds()));
          thisHighlightArea.subtract(frameArea);
          if (!thisHighlightArea.isEmpty()) {intersects = true; break;}
        }

      return intersects;
    }

  /**
   * Computes the frame's would-be bounds without changing the frame, so the containment check can
   * run before anything moves.
   */
  private Area getTransformedFrameArea(Rectangle rectangle, Transformation transformation)
  {
    return new Area(new Rectangle(
      (int) rectangle.getX() + transformation.dx,
      (int) rectangle.getY() + transformation.dy,
      (int) rectangle.getWidth() + transformation.dw,
      (int) rectangle.getHeight() + transformation.dh
    ));
  }

  public Frame getFrame()
    {return frame;}

  /**
   * Returns the internal list itself, so callers see later additions and removals.
   */
  public Collection<Frame> getHighlightFrames()
    {return highlightFrames;}

  public void addHighlightFrame()
  {
    int defaultWidth = 100;
    int defaultHeight = 30;
    int initialOffset = 10;

    // New highlights cascade inside the main frame: the n-th one (counting from zero) is offset by
    // 10 + 50n horizontally and 10 + 35n vertically, so the third starts 110 px right and 80 px
    // down from the frame's corner.
    HighlightingFrame highlightingFrame = new HighlightingFrame(
      getFrame().getX() + initialOffset + (defaultWidth/2)*highlightFrames.size(),
      getFrame().getY() + initialOffset + (defaultHeight+5)*highlightFrames.size(),
      defaultWidth,
      defaultHeight
    );
    highlightFrames.add(highlightingFrame);
  }

  /**
   * Main frame bounds with every highlight's outline removed. This returns a plain Rectangle when
   * there are no highlights, otherwise an Area.
   */
  public Shape getHighlightedShapeCut()
  {
    if (highlightFrames.isEmpty()) return frame.getBounds();

    Shape shape = frame.getBounds();

    for (Frame highlightFrame : highlightFrames)
      shape = cut(shape, highlightFrame);

    return shape;
  }

    private Shape cut(Shape shape, Frame frame)
    {
      Area area = new Area(shape);
      // For a HighlightingFrame this subtracts the rounded shape, so the corners outside the arcs
      // stay in the result.
      area.subtract(new Area(frame.getRectangleShape()));
      return area;
    }

  public void moveLastFrame(Transformation transformation)
  {
    // The main frame's toolbar shift uses dx + dw, which follows the right edge, and dy, which
    // follows the top edge.
    if (isHighlighting()) tryTransformHighlight(highlightFrames.get(highlightFrames.size() - 1), transformation);
    else tryTransformFrame(transformation, transformation.dx + transformation.dw, transformation.dy);
  }

  public boolean isHighlighting()
    {return highlightFrames.size() > 0;}

  public void removeLastHighlight()
  {
    // A no-op on an empty list.
    if (highlightFrames.isEmpty()) return;
    highlightFrames.remove(highlightFrames.size() - 1);
  }
}
