/*
 * Fluent JLabel subclass: factories and their label aliases create labels, and each setter changes
 * the label and returns it for chaining, with bold, colour and font-size changes delegated to the
 * Swing and Colors helpers.
 */
package common.swing.component;

import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public class MyLabel extends JLabel {

  public static MyLabel create() {
    return new MyLabel();
  }

  public static MyLabel create(String caption) {
    final MyLabel lbl = new MyLabel();
    lbl.setText(caption);
    return lbl;
  }

  public static MyLabel label() {
    return create();
  }

  public static MyLabel label(String caption) {
    return create(caption);
  }

  public MyLabel text(String caption) {
    setText(caption); return this;
  }

  public MyLabel bold() {
    return Swing.bold(this);
  }

  public MyLabel bold(boolean on) {
    // true applies Swing.bold and false applies Swing.normal, so the weight can be toggled.
    if (on) Swing.bold(this); else Swing.normal(this); return this;
  }

  /**
   * The generic return lets a chain on a subclass keep its type; the cast is unchecked.
   */
  public <T extends MyLabel> T foreground(final Color fg) {
    setForeground(fg);
    return (T) this;
  }

  public MyLabel onClick(final MouseClickHandler listener) {
    // Each call adds another listener, and that listener gets clicks of any mouse button.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        listener.clicked(e);
      }
    });
    return this;
  }

  public MyLabel grayed() {
    setForeground(Colors.GRAY_DARKER); return this;
  }

  public MyLabel softBlack() {
    setForeground(Colors.SOFT_BLACK); return this;
  }

  public MyLabel fontSize(int size) {
    // The size passes through Swing.scaleByFontSize before it is applied.
    Swing.setFontSize(this, Swing.scaleByFontSize(size));
    return this;
  }

  /**
   * Takes a java.awt.Cursor constant such as Cursor.HAND_CURSOR.
   */
  public MyLabel cursor(int cursor) {
    setCursor(Cursor.getPredefinedCursor(cursor));
    return this;
  }

  public MyLabel opaque() {
    setOpaque(true);
    return this;
  }

  public MyLabel hidden() {
    setVisible(false);
    return this;
  }

  public MyLabel icon(Icon icon) {
    setIcon(icon); return this;
  }

  public MyLabel color(Color color) {
    setForeground(color); return this;
  }

}
