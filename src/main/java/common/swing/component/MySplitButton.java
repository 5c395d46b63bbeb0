/*
 * Renders a button whose right-hand strip shows a downward arrow and opens a popup menu, while
 * clicks elsewhere act as an ordinary button. Painting records the strip's rectangle, the mouse
 * handlers use it to track whether the pointer is over the strip, and actionPerformed reads that
 * flag to choose between showing the menu and notifying SplitButtonActionListener callbacks. The
 * arrow is drawn into a cached image that the arrow-related setters clear when color, size or menu
 * change. Listeners are kept in the inherited listenerList under the SplitButtonActionListener
 * class key.
 */
package common.swing.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.EventListener;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A Simple implementation of a split button using a button and a JPopupMenu as a dropdown menu.
 *
 * <p>This Class only process ActionEvents and the popupMenu. Items in the popupMenu have
 * to installed ActionEvents seperate.
 */
@SuppressWarnings("serial")
public class MySplitButton extends MyButton implements MouseMotionListener, MouseListener, ActionListener, Serializable {

  /**
   * Gap in pixels between the hover divider line and the top and bottom edges, to which painting
   * adds a further 2 pixels.
   */
  private int separatorSpacing = 4;

  /**
   * Width of the clickable arrow strip at the right edge; painting uses it to place the strip's
   * rectangle.
   */
  private int splitWidth = 22;
  private int arrowSize = 8;

  /**
   * onSplit is true while the pointer is over the arrow strip; hover is set on mouse enter,
   * cleared on exit, and gates the divider lines.
   */
  private boolean onSplit;
  private boolean hover;
  /**
   * Assigned in paintComponent from the current size, and read by mouseMoved and mouseExited.
   */
  private Rectangle splitRectangle;

  private JPopupMenu popupMenu;
  private boolean alwaysDropDown;
  private Color arrowColor = Color.BLACK;
  private Color disabledArrowColor = Color.GRAY;

  /**
   * Set to null by setPopupMenu and the arrow color and size setters, so getImage rebuilds it on
   * the next paint.
   */
  private Image image; // cached image

  /**
   * Empty until onBeforeMenuShow is called; showSplitMenu passes the menu to it before measuring.
   */
  private Optional<Consumer<JPopupMenu>> beforeMenuShow;

  /**
   * Menu items whose text is exactly "-" are turned into separators and are not added themselves.
   */
  public static MySplitButton splitButton(String txt, Runnable onClick, JMenuItem... menuItems) {
    JPopupMenu popupMenu = new JPopupMenu();

    for (JMenuItem mi : menuItems)
      if ("-".equals(mi.getText()))
        popupMenu.addSeparator();
      else
        popupMenu.add(mi);

    return createSplitButton(txt, onClick, popupMenu);
  }

  public static MySplitButton create(String txt, Runnable onClick) {
    return createSplitButton(txt, onClick, new JPopupMenu());
  }

  /**
   * Widens the right margin to 28 pixels so the label text does not run under the 22 pixel arrow
   * strip; clicks on the main area run onClick, while strip clicks only open the menu because
   * splitButtonClicked does nothing.
   */
  private static MySplitButton createSplitButton(String txt, Runnable onClick, JPopupMenu popupMenu) {
    MySplitButton btn = new MySplitButton(txt);
    Insets margin = btn.getMargin();
    btn.setMargin(new Insets(margin.top, margin.left, margin.bottom, 28));
    btn.addSplitButtonActionListener(new SplitButtonActionListener() {
      public void buttonClicked(ActionEvent ev) {
        onClick.run();
      }

      public void splitButtonClicked(ActionEvent ev) {
      }
    });
    btn.setPopupMenu(popupMenu);
    return btn;
  }

  public MySplitButton(String text, Icon icon) {
    super(text);
    setIcon(icon);
    addMouseMotionListener(this);
    addMouseListener(this);
    addActionListener(this);
    beforeMenuShow = Optional.empty();
  }

  public MySplitButton(String text) {
    this(text, null);
  }

  public MySplitButton(Icon icon) {
    this(null, icon);
  }

  public MySplitButton() {
    this(null, null);
  }

  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  public MySplitButton onBeforeMenuShow(Consumer<JPopupMenu> run) {
    beforeMenuShow = Optional.of(run);
    return this;
  }

  public void setPopupMenu(JPopupMenu popupMenu) {
    this.popupMenu = popupMenu;
    image = null;
  }

  /**
   * Adds nothing while the menu is empty, so a separator added here never comes first.
   */
  public void addSeparator() {
    if (getPopupMenu().getComponentCount() > 0)
      getPopupMenu().addSeparator();
  }

  public void addMenuItem(JMenuItem item) {
    getPopupMenu().add(item);
  }

  public void clearDropdownItems() {
    getPopupMenu().removeAll();
  }

  public int getSeparatorSpacing() {
    return separatorSpacing;
  }

  public void setSeparatorSpacing(int separatorSpacing) {
    this.separatorSpacing = separatorSpacing;
  }

  public boolean isAlwaysDropDown() {
    return alwaysDropDown;
  }

  public void setAlwaysDropDown(boolean alwaysDropDown) {
    this.alwaysDropDown = alwaysDropDown;
  }

  public Color getArrowColor() {
    return arrowColor;
  }

  public void setArrowColor(Color arrowColor) {
    this.arrowColor = arrowColor;
    image = null;
  }

  public Color getDisabledArrowColor() {
    return disabledArrowColor;
  }

  public void setDisabledArrowColor(Color disabledArrowColor) {
    this.disabledArrowColor = disabledArrowColor;
    image = null;
  }

  public int getSplitWidth() {
    return splitWidth;
  }

  public void setSplitWidth(int splitWidth) {
    this.splitWidth = splitWidth;
  }

  public int getArrowSize() {
    return arrowSize;
  }

  public void setArrowSize(int arrowSize) {
    this.arrowSize = arrowSize;
    image = null;
  }

  /**
   * Draws a right-pointing triangle on white, turns it a quarter turn so it points down, then
   * makes the white pixels transparent. The arrow uses arrowColor when a menu is set and
   * disabledArrowColor when the menu is null.
   */
  public Image getImage() {
    if (image != null)
      return image;

    BufferedImage buffImage = new BufferedImage(arrowSize, arrowSize, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = buffImage.createGraphics();

    g2d.setColor(Color.WHITE);
    g2d.fillRect(0, 0, buffImage.getWidth(), buffImage.getHeight());

    g2d.setColor(popupMenu != null ? arrowColor : disabledArrowColor);
    // Triangle corners for arrowSize 8 are (0,0), (0,8) and (4,4).
    g2d.fillPolygon(new int[] { 0, 0, arrowSize / 2 }, new int[] { 0, arrowSize, arrowSize / 2 }, 3);
    g2d.dispose();

    // Rotate
    buffImage = rotate(buffImage, 90);

    // Support transparency - first convert the image to ARGB image
    BufferedImage argbImage = new BufferedImage(buffImage.getWidth(),
            buffImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D gr = argbImage.createGraphics();
    // The Src composite copies pixels unchanged, so every copied pixel keeps full alpha from the
    // opaque RGB source and white still compares equal below.
    gr.setComposite(AlphaComposite.Src);
    gr.drawImage(buffImage, null, 0, 0);
    gr.dispose();

    // Convert to transparent - go through each pixel an if it is white convert it to transparent
    for (int y = 0; y < argbImage.getHeight(); y++) {
      for (int x = 0; x < argbImage.getWidth(); x++) {
        if (argbImage.getRGB(x, y) == Color.WHITE.getRGB()) { // replace white with background
          // The top byte of 0x8F1C1C, the alpha channel, is zero, so the pixel becomes fully
          // transparent whatever its color bits.
          argbImage.setRGB(x, y, 0x8F1C1C);
        }
      }
    }

    this.image = Toolkit.getDefaultToolkit().createImage(argbImage.getSource());
    return this.image;
  }

  public void setImage(Image image) {
    this.image = image;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    Color oldColor = g.getColor();
    // The strip spans the last splitWidth pixels of the width and the full height; drawing below
    // is relative to its left edge after the translate, which is undone at the end.
    splitRectangle = new Rectangle(getWidth() - splitWidth, 0, splitWidth, getHeight());
    g.translate(splitRectangle.x, splitRectangle.y);
    int midY = getHeight() / 2;
    int midX = splitWidth / 2;

    // Centers the arrow in the strip, 2 pixels below the middle: with splitWidth 22, arrowSize 8
    // and height 30 it lands at x 7, y 13.
    g.drawImage(getImage(), midX - (arrowSize / 2), (midY + 2) - (arrowSize / 2), null);

    // The two-pixel divider is drawn only on hover, when a menu exists and the button is not in
    // always-dropdown mode; with height 30 and spacing 4 it runs from y 6 to y 24.
    if (hover && !alwaysDropDown && popupMenu != null) {
      g.setColor(UIManager.getLookAndFeelDefaults().getColor("Button.background"));
      g.drawLine(1, separatorSpacing + 2, 1, getHeight() - separatorSpacing - 2);

      g.setColor(UIManager.getLookAndFeelDefaults().getColor("Button.shadow"));
      g.drawLine(2, separatorSpacing + 2, 2, getHeight() - separatorSpacing - 2);
    }

    g.setColor(oldColor);
    g.translate(-splitRectangle.x, -splitRectangle.y);
  }

  /**
   * Keeps the original width and height and rotates about the center, so the square arrow image
   * stays within bounds.
   */
  private BufferedImage rotate(BufferedImage img, int angle) {
    int w = img.getWidth();
    int h = img.getHeight();

    BufferedImage newImage = new BufferedImage(w, h, img.getType());
    Graphics2D g2d = newImage.createGraphics();

    g2d.rotate(Math.toRadians(angle), w / 2, h / 2);
    g2d.drawImage(img, null, 0, 0);
    return newImage;
  }

  public void addSplitButtonActionListener(SplitButtonActionListener listener) {
    listenerList.add(SplitButtonActionListener.class, listener);
  }

  public void removeSplitButtonActionListener(SplitButtonActionListener listener) {
    // A listener that is the button's current Action is detached through setAction(null) rather
    // than removed from the listener list.
    if (listener != null && getAction() == listener) {
      setAction(null);
    } else {
      listenerList.remove(SplitButtonActionListener.class, listener);
    }
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
    // Repaints only the strip area on every move.
    if (splitRectangle.contains(e.getPoint())) {
      onSplit = true;
    } else {
      onSplit = false;
    }
    repaint(splitRectangle);
  }

  /**
   * Without a menu every click is a plain button click; in always-dropdown mode the menu opens and
   * listeners still get buttonClicked; otherwise the onSplit flag set by mouse movement decides
   * between opening the menu with splitButtonClicked and a plain buttonClicked.
   */
  public void actionPerformed(ActionEvent e) {
    if (popupMenu == null)
      fireButtonClicked(e);
    else if (alwaysDropDown) {
      showSplitMenu();
      fireButtonClicked(e);
    } else if (onSplit) {
      showSplitMenu();
      fireSplitbuttonClicked(e);
    } else {
      fireButtonClicked(e);
    }
  }

  public void showSplitMenu() {
    // The callback runs before the preferred size is read, so items it adds or removes affect the
    // menu's size and placement.
    beforeMenuShow.ifPresent(r -> r.accept(popupMenu));

    Rectangle popupBounds = computePopupBounds(0, getHeight() + 1, popupMenu.getPreferredSize().width,
            popupMenu.getPreferredSize().height);
    popupMenu.show(this, popupBounds.x, popupBounds.y);
  }

  /**
   * Converts the requested point into window coordinates and, when the menu would extend past the
   * window's height, moves it above the button. Example: height 30, py 31, ph 100 gives y 31 - 100
   * - 30 - 2 = -101, so the menu ends one pixel above the button.
   */
  protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
    Window parent = SwingUtilities.getWindowAncestor(this);
    Rectangle parentBounds = parent.getBounds();

    Point point = SwingUtilities.convertPoint(this, px, py, parent);
    if (point.y + ph > parentBounds.height) {
      return new Rectangle(px, py - ph - getPreferredSize().height - 2, pw, ph);
    }
    return new Rectangle(px, py, pw, ph);
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
    hover = true;
  }

  public void mouseExited(MouseEvent e) {
    // When the reported exit point still lies inside the strip, hover and onSplit stay set.
    if (!splitRectangle.contains(e.getPoint())) {
      onSplit = false;
      hover = false;
      repaint(splitRectangle);
    }
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  /**
   * listenerList stores class and listener in alternating slots, so the loop steps by two from the
   * end; one event, sourced from this button and falling back to its own action command, is built
   * lazily and shared by all matching listeners.
   */
  private void fireButtonClicked(ActionEvent sourceEvent) {
    Object[] listeners = listenerList.getListenerList();
    ActionEvent e = null;
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == SplitButtonActionListener.class) {
        if (e == null) {
          String actionCommand = sourceEvent.getActionCommand();
          if (actionCommand == null) {
            actionCommand = getActionCommand();
          }
          e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, sourceEvent.getWhen(),
                  sourceEvent.getModifiers());
        }
        ((SplitButtonActionListener) listeners[i + 1]).buttonClicked(e);
      }
    }
  }

  /**
   * Same dispatch as fireButtonClicked, but calls splitButtonClicked.
   */
  private void fireSplitbuttonClicked(ActionEvent sourceEvent) {
    Object[] listeners = listenerList.getListenerList();
    ActionEvent e = null;
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == SplitButtonActionListener.class) {
        if (e == null) {
          String actionCommand = sourceEvent.getActionCommand();
          if (actionCommand == null) {
            actionCommand = getActionCommand();
          }
          e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, sourceEvent.getWhen(),
                  sourceEvent.getModifiers());
        }
        ((SplitButtonActionListener) listeners[i + 1]).splitButtonClicked(e);
      }
    }
  }

  /**
   * Removes the vertical margins and keeps a 20 pixel right margin for the arrow strip.
   */
  public MySplitButton minMargin() {
    setMargin(new Insets(0, 4, 0, 20));
    return this;
  }

  /**
   * Callbacks for the two click targets; actionPerformed calls only one of the two methods per
   * click.
   */
  static interface SplitButtonActionListener extends EventListener {
    public void buttonClicked(ActionEvent e);

    public void splitButtonClicked(ActionEvent e);
  }
}
