/*
 * Turns a JXLayer's view into a screenshot selector. When no dark image exists or the layer size
 * changed, it captures the screen area under the layer (or paints the view itself if no Robot can
 * be made) and keeps a darkened copy. Painting shows the dark copy inside the main frame and cuts
 * highlight frames through it with the light copy. init needs the layer already in a window, and
 * setShooter must be called before shoot, send or detach. Mouse and key events move or resize
 * frames through FrameManager and repaint; detach drops the images, disposes the toolbar, restores
 * focus and hands off to the Shooter.
 */
package core.screenshot;

import com.google.common.collect.ImmutableSet;
import com.jhlabs.image.HSBAdjustFilter;

import common.swing.util.Swing;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.BufferedLayerUI;

import util.Log;

public class ScreenshotFrame extends BufferedLayerUI<JComponent> {
  private Shooter shooter;
  private ScreenshotToolbar toolbar;
  private Frame selected;
  private FrameManager frameManager;
  /**
   * Both images are null until the first paint and again after detach, and are always rebuilt
   * together.
   */
  BufferedImage darkImage;
  BufferedImage lightImage;
  /**
   * Last cursor chosen by updateCursor; a drag resizes when it is a resizing cursor and moves when
   * it is Moving.
   */
  private Cursors cursor;
  /**
   * Last pointer position in layer coordinates, the start point FrameManager uses for the next
   * drag step.
   */
  private Point prevPoint;
  /**
   * A point counts as on an edge when it lies strictly within 6 pixels of it, so the band is 11
   * pixels wide.
   */
  private static final int cursorBorderSensivity = 6;
  /**
   * Component that held focus before the layer took it; restored and cleared by
   * returnFocusToRecentOwner.
   */
  private Component recentFocusOwner;

  private static final Set<Integer> cursorKeys = ImmutableSet.of(KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT);

  /**
   * Filter used to build darkImage; the third argument lowers brightness by 0.32.
   */
  private final HSBAdjustFilter bufferedImageOps = new HSBAdjustFilter(0, 0.0f, -0.32f);


  /**
   * The toolbar's owner window and the main frame's initial bounds both come from the layer, so
   * the main frame starts out covering the whole layer.
   */
  public void init() {
    toolbar = new ScreenshotToolbar(SwingUtilities.getWindowAncestor(getLayer()), this);

    JXLayer layer = getLayer();
    MainFrame frame = new MainFrame(layer.getX(), layer.getY(),
        layer.getWidth(), layer.getHeight());
    frameManager = new FrameManager(frame, toolbar);

    // Takes key focus so Enter, Escape, Insert, Delete and the arrows reach processKeyEvent.
    transferFocus();
    showToolbar();
  }

  private void showToolbar() {
    Point locationOnScreen = getLayer().getLocationOnScreen();
    // Puts the toolbar's lower-right corner on the layer's top-right corner: a layer at (100,200)
    // 800 wide with a 300x40 toolbar places it at (600,160).
    showToolbar(locationOnScreen.x + getLayer().getWidth(), locationOnScreen.y);
  }

  private void showToolbar(int x, int y) {
    toolbar.setLocation(x - toolbar.getWidth(), y - toolbar.getHeight());
    toolbar.setVisible(true);
  }


  private void transferFocus() {
    KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component focusOwner = manager.getPermanentFocusOwner();
    // Focus is only taken when the layer's window is already focused; otherwise the layer is just
    // marked dirty for repaint.
    if (focusOwner != null && manager.getFocusedWindow() == SwingUtilities.getWindowAncestor(getLayer())) {
      recentFocusOwner = focusOwner;
      getLayer().requestFocusInWindow();
    } else {
      setDirty(true);
    }

    // The glass pane cursor stays set while selecting; returnFocusToRecentOwner resets it to null.
    getLayer().getGlassPane().setCursor(Cursors.Default.cursor);
  }

  private void returnFocusToRecentOwner() {
    ((JComponent) getLayer().getView()).setVisible(true);
    if (recentFocusOwner != null)
      recentFocusOwner.requestFocusInWindow();
    recentFocusOwner = null;
    getLayer().getGlassPane().setCursor(null);
  }

  public void setShooter(Shooter shooter) {
    this.shooter = shooter;
  }


  @Override
  protected void paintLayer(Graphics2D g, JXLayer<? extends JComponent> layer) {
    boolean darkMissing = darkImage == null;
    boolean sizeChanged = darkImage != null && (layer.getWidth() != darkImage.getWidth() || layer.getHeight() != darkImage.getHeight());
    // Images are rebuilt on the first paint and whenever the layer size no longer matches
    // darkImage.
    if (darkMissing || sizeChanged) {
      try {
        // Captures the pixels currently on screen under the layer, so lightImage matches what the
        // user sees.
        lightImage = new Robot().createScreenCapture(new Rectangle(layer.getLocationOnScreen().x, layer.getLocationOnScreen().y, layer.getWidth(), layer.getHeight()));
      } catch (AWTException e) {
        Log.write(e);
        // Without a Robot, the layer's own painting into an RGB image stands in for the screen
        // capture.
        lightImage = new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D lightGraphics = lightImage.createGraphics();
        super.paintLayer(lightGraphics, layer);
        lightGraphics.dispose();
      }
      darkImage = new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D darkGraphics = darkImage.createGraphics();
      // darkImage is lightImage passed through the brightness filter, with the same size.
      darkGraphics.drawImage(lightImage, bufferedImageOps, 0, 0);
      darkGraphics.dispose();
    }
    // Images are drawn first so the border lies on top.
    draw(g);
    drawBorders(g);
    // The screen origin is read before deferring; the toolbar then follows the main frame's
    // top-right corner after painting, e.g. origin (100,200) and frame x=50, width 400, y=30 give
    // the point (550,230).
    final Point point = getLayer().getLocationOnScreen();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        showToolbar(
            point.x + getFrame().getX() + getFrame().getWidth(),
            point.y + getFrame().getY());
      }
    });
  }


  /**
   * The full light image is drawn only when the main frame does not cover the whole layer, so
   * areas outside it stay light. Each setClip replaces the previous clip, and the last highlight's
   * clip is left set.
   */
  public void draw(Graphics2D g) {
    if (!getLayer().getBounds().equals(frameManager.getFrame().getBounds()))
      g.drawImage(lightImage, 0, 0, null);
    g.setClip(frameManager.getFrame().getBounds());
    g.drawImage(darkImage, 0, 0, null);
    for (Frame fr : frameManager.getHighlightFrames()) {
      g.setClip(fr.getShape());
      g.drawImage(lightImage, 0, 0, null);
    }
  }

  private void drawBorders(Graphics2D g) {
    // Resets the clip that draw left narrowed to a frame or highlight shape.
    g.setClip(getLayer().getBounds());
    drawBorder(g, getFrame());
  }

  private void drawBorder(Graphics2D g, Frame fr) {
    g.setColor(fr.color);
    // Dashed stroke with dash length fr.dash and gap fr.hole, butt caps and mitre limit 10.
    g.setStroke(new BasicStroke(fr.lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{fr.dash, fr.hole}, 0));
    g.draw(fr.getBorderShape());
  }

  /**
   * PrintScreen shoots for any event id; the other keys act only on KEY_PRESSED. Every key event
   * is consumed before being passed to super.
   */
  protected void processKeyEvent(KeyEvent e, JXLayer<? extends JComponent> l) {
    if (e.getKeyCode() == KeyEvent.VK_PRINTSCREEN) {
      shoot();
    } else if (e.getID() == KeyEvent.KEY_PRESSED) {

      if (Swing.isEnter(e)) {
        shoot();
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        detach();
      } else if (e.getKeyCode() == KeyEvent.VK_INSERT) {
        highlight();
      } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
        frameManager.removeLastHighlight();
        // updateUI forces the layer to repaint with the changed frames.
        l.updateUI();
      } else if (cursorKeys.contains(e.getKeyCode())) {
        // without Shift the arrows move the frame, with Shift they change its size
        int incShiftX = 0, incShiftY = 0, incShiftXNoShift = 0, incShiftYNoShift = 0;
        // Shift+Up/Down set the fourth Transformation argument and Shift+Left/Right the third;
        // plain Up/Down set the second and plain Left/Right the first. So Left gives (-1,0,0,0)
        // and Shift+Left gives (0,0,-1,0).
        if (e.isShiftDown()) {
          if (e.getKeyCode() == KeyEvent.VK_UP)
            incShiftYNoShift = -1;
          if (e.getKeyCode() == KeyEvent.VK_DOWN)
            incShiftYNoShift = 1;
          if (e.getKeyCode() == KeyEvent.VK_LEFT)
            incShiftX = -1;
          if (e.getKeyCode() == KeyEvent.VK_RIGHT)
            incShiftX = 1;
        } else {
          if (e.getKeyCode() == KeyEvent.VK_UP)
            incShiftY = -1;
          if (e.getKeyCode() == KeyEvent.VK_DOWN)
            incShiftY = 1;
          if (e.getKeyCode() == KeyEvent.VK_LEFT)
            incShiftXNoShift = -1;
          if (e.getKeyCode() == KeyEvent.VK_RIGHT)
            incShiftXNoShift = 1;
        }
        frameManager.moveLastFrame(new Transformation(incShiftXNoShift, incShiftY, incShiftX, incShiftYNoShift));
        l.updateUI();
      }
    }
    e.consume();
    super.processKeyEvent(e, l);
  }

  /**
   * The action names shoot, cancel, highlight and send are what the toolbar looks up on this
   * object.
   */
  @Action
  public void shoot() {
    shooter.shoot();
  }

  @Action
  public void cancel() {
    detach();
  }

  @Action
  public void highlight() {
    frameManager.addHighlightFrame();
    getLayer().repaint();
  }

  @Action
  public void send() {
    shooter.send();
  }


  /**
   * The toolbar null check makes a second call skip disposal, though it still calls
   * shooter.detach. Nulling the images forces a fresh capture on the next paint.
   */
  public void detach() {
    if (toolbar != null) {
      toolbar.setVisible(false);
      toolbar.dispose();
      toolbar = null;
    }
    darkImage = null;
    lightImage = null;
    returnFocusToRecentOwner();
    shooter.detach();
  }

  @Override
  protected void processMouseEvent(MouseEvent e, JXLayer<? extends JComponent> l) {
    int id = e.getID();
    // Pointer position is turned into layer coordinates from the two screen locations.
    Point relative = getRelative(l.getLocationOnScreen(), e.getLocationOnScreen());
    if (id == MouseEvent.MOUSE_PRESSED) {
      // A left press inside the layer picks the frame and cursor under the pointer, including
      // Moving.
      if (e.getButton() == MouseEvent.BUTTON1 && l.getBounds().contains(relative)) {
        updateCursor(relative, true);
        e.consume();
      }
    } else if (id == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1) {
      prevPoint = null;
      // On release the cursor is recomputed without Moving, so the interior of a frame shows the
      // default cursor.
      updateCursor(relative, false);
      e.consume();
    }
    super.processMouseEvent(e, l);
  }

  @Override
  protected void processMouseMotionEvent(MouseEvent e, JXLayer<? extends JComponent> l) {
    int id = e.getID();
    Point relative = getRelative(l.getLocationOnScreen(), e.getLocationOnScreen());
    if (id == MouseEvent.MOUSE_MOVED) {
      updateCursor(relative, true);
    } else if (id == MouseEvent.MOUSE_DRAGGED) {
      // The main frame is kept within the layer, and highlight frames are kept within the main
      // frame.
      Rectangle boundingBox = (selected == getFrame() ? l.getBounds() : getFrame().getBounds());
      if (Cursors.isResizingCursor(cursor)) {
        // Resizes or moves by the step from prevPoint to the current point, then makes the current
        // point the next start. Motion events are consumed and not passed to super.
        frameManager.resize(selected, boundingBox, relative, prevPoint, cursor);
        prevPoint = relative;
        l.updateUI();
      } else if (cursor == Cursors.Moving) {
        frameManager.move(selected, boundingBox, relative, prevPoint);
        prevPoint = relative;
        l.updateUI();
      }
    }
    e.consume();
  }

  private Point getRelative(Point modelLocationOnScreen, Point locationOnScreen) {
    // E.g. pointer at screen (150,260) over a layer at (100,200) gives (50,60).
    return new Point(locationOnScreen.x - modelLocationOnScreen.x, locationOnScreen.y - modelLocationOnScreen.y);
  }


  public Frame getFrame() {
    return frameManager.getFrame();
  }

  /**
   * Highlights are tested first, in list order, and the first one under a non-default cursor is
   * selected; the main frame is tested only if none is hit. selected stays null when nothing is
   * hit.
   */
  private void updateCursor(Point cursorLoc, boolean considerMove) {
    selected = null;
    for (Frame fr : frameManager.getHighlightFrames()) {
      updateCursor(fr, cursorLoc, considerMove);
      if (cursor != Cursors.Default) {
        selected = fr;
        break;
      }
    }
    if (selected == null) {
      updateCursor(getFrame(), cursorLoc, considerMove);
      if (cursor != Cursors.Default) {
        selected = getFrame();
      }
    }
  }

  /**
   * Example with x=10, width=100: the left band is x 5..15, the right band 105..115, and Moving
   * needs x 17..103, so x=16 gives Default. Corners win over edges, and an edge cursor needs the
   * other coordinate inside the central range.
   */
  private void updateCursor(Frame fr, Point cursorLoc, boolean considerMove) {
    this.cursor = Cursors.Default;
    int x = cursorLoc.x;
    int y = cursorLoc.y;
    int minY = fr.getY();
    int maxY = fr.getY() + fr.getHeight();

    int minX = fr.getX();
    int maxX = fr.getX() + fr.getWidth();

    boolean nearLeftSide = x < minX + cursorBorderSensivity && x > minX - cursorBorderSensivity;
    boolean nearRightSide = x < maxX + cursorBorderSensivity && x > maxX - cursorBorderSensivity;
    boolean nearTopSide = y < minY + cursorBorderSensivity && y > minY - cursorBorderSensivity;
    boolean nearBottomSide = y < maxY + cursorBorderSensivity && y > maxY - cursorBorderSensivity;

    boolean inCentralVerticalSide = y > minY + cursorBorderSensivity && y < maxY - cursorBorderSensivity;
    boolean inCentralHorizontalSide = x > minX + cursorBorderSensivity && x < maxX - cursorBorderSensivity;

    if (nearLeftSide) {
      if (nearTopSide) {
        cursor = Cursors.NorthWest;
      } else if (nearBottomSide) {
        cursor = Cursors.SouthWest;
      } else if (inCentralVerticalSide) {
        cursor = Cursors.West;
      }
    } else if (nearRightSide) {
      if (nearTopSide) {
        cursor = Cursors.NorthEast;
      } else if (nearBottomSide) {
        cursor = Cursors.SouthEast;
      } else if (inCentralVerticalSide) {
        cursor = Cursors.East;
      }
    } else if (nearTopSide && inCentralHorizontalSide) {
      cursor = Cursors.North;
    } else if (nearBottomSide && inCentralHorizontalSide) {
      cursor = Cursors.South;
    } else if (considerMove && inCentralVerticalSide && inCentralHorizontalSide) {
      cursor = Cursors.Moving;
    }
    // Every call resets prevPoint and the glass pane cursor, so the last frame tested decides what
    // is shown.
    prevPoint = cursorLoc;
    getLayer().getGlassPane().setCursor(cursor.cursor);
  }


  /**
   * True when at least one highlight frame exists.
   */
  public boolean isHighlighted() {
    return frameManager.getHighlightFrames().size() > 0;
  }

  public FrameManager getFrameManager() {
    return frameManager;
  }

  /**
   * Null before the first paint and after detach.
   */
  public BufferedImage getLightImage() {
    return lightImage;
  }


  public BufferedImage getDarkImage() {
    return darkImage;
  }
}
