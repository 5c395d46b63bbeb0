/*
 * Fluent JButton subclass: static factories build text or icon buttons with preset margins, and
 * each configuration method changes the button and returns it, so setup chains in one expression.
 * onClick calls Swing.removeActionListeners before adding its handler, while onRightClick only
 * ever adds mouse listeners, so right-click handlers accumulate. Sizing, colour and font helpers
 * delegate to the Swing utility class.
 */
package common.swing.component;

import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class MyButton extends JButton {

  public static MyButton create(final String caption) {
    return new MyButton(caption);
  }

  public static MyButton create(final String caption, final Runnable onClick) {
    return create(caption).onClick(onClick);
  }

  public static MyButton button(String caption, Runnable onClick) {
    return create(caption, onClick);
  }

  public static MyButton button(ImageIcon icon, String caption, Runnable onClick) {
    return button(icon, caption).onClick(onClick);
  }

  public static MyButton button(ImageIcon icon, String caption) {  // TODO change icon and ? text position
    final MyButton btn = new MyButton(icon);
    btn.setText(caption);
    btn.setMargin(new Insets(1, 3, 1, 3));
    return btn;
  }

  /**
   * Icon-only buttons get an almost zero margin and cannot take keyboard focus, so clicking one
   * leaves focus where it was.
   */
  public static MyButton iconButton(ImageIcon icon, String toolTip) {
    final MyButton btn = new MyButton(icon);
    btn.setMargin(new Insets(0, 1, 0, 0));
    btn.setToolTipText(toolTip);
    btn.setFocusable(false);
    return btn;
  }

  public static MyButton iconButton(ImageIcon icon, String toolTip, Runnable onClick) {
    return iconButton(icon, toolTip).onClick(onClick);
  }

  public MyButton(String caption) {
    super(caption);
  }

  /**
   * Private: icon buttons are made only through the factories, which set text, margins or tooltip
   * afterwards.
   */
  private MyButton(ImageIcon icon) {
    super(icon);
  }

  public MyButton disabled() {
    setEnabled(false);
    return this;
  }

  public MyButton fieldSized() {
    setMargin(new Insets(2, 3, 1, 2));
    // Width is kept and height is cut by 3 pixels from the preferred size computed after the new
    // margin, e.g. 24 becomes 21.
    setPreferredSize(new Dimension((int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight() - 3));
    return this;
  }

  /** Slightly pinch left-right margins. */
  public MyButton narrow() {
    Insets i = getMargin();
    // Top and bottom margins are kept, and left and right become a fixed 7 and 6 whatever they
    // were before.
    setMargin(new Insets(i.top, 7, i.bottom, 6));
    return this;
  }

  /**
   * B is taken from the caller's target type, so a chain on a subclass keeps that type; the cast
   * is unchecked.
   */
  public <B extends MyButton> B hidden() {
    setVisible(false);
    return (B) this;
  }

  /** Gives the button a combobox-like size. */
  public MyButton comboSized() {
    return Swing.clipToComboboxAndShrink(this);
  }

  public MyButton onClick(final Runnable listener) { // vs addActionListener: doesn't allow multiple listeners
    Swing.removeActionListeners(this);
    // The ActionEvent is dropped, and the Runnable gets no arguments.
    addActionListener(e -> listener.run());
    return this;
  }

  public MyButton onRightClick(Runnable l) {
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Runs on each right-button click, and clicks of other buttons are ignored here.
        if (SwingUtilities.isRightMouseButton(e)) l.run();
      }
    });
    return this;
  }

  public MyButton unfocusable() {
    setFocusable(false);
    return this;
  }

  public MyButton width(int width) {
    return Swing.setScaledWidth(this, width);
  }

  public MyButton minSized() {
    return Swing.clipMinMargin(this);
  }

  public MyButton foreground(Color color) {
    return Swing.setForeground(this, color);
  }

  public MyButton fontSize(int size) { Swing.setFontSize(this, size); return this; }

  public <B extends MyButton> B focusless() {
    setFocusable(false);
    return (B) this;
  }

  public <B extends MyButton> B tooltip(String s) {
    setToolTipText(s);
    return (B) this;
  }

  public <B extends MyButton> B text(String s) {
    setText(s);
    return (B) this;
  }

  public <B extends MyButton> B setRightClickMenu(JMenuItem... items) {
    Swing.attachDropDownMenuToRightButton(Swing.popupMenu(items), this);
    return (B) this;
  }

}
