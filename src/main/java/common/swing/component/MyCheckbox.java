/*
 * Fluent JCheckBox subclass with factories for change handlers or an Action, and a compact mode
 * painted by a private 9-pixel icon. small() records normal and small font sizes, which
 * toggleFontSize later swaps between, and installs a SmallCheckIcon. The setForeground override
 * keeps that icon's colour tied to the text colour.
 */
package common.swing.component;

import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;

public class MyCheckbox extends JCheckBox {

  public static MyCheckbox create(String caption) {
    return new MyCheckbox(caption);
  }

  public static MyCheckbox create(String caption, Consumer<Boolean> onClick) {
    final MyCheckbox cb = new MyCheckbox(caption);
    // The Consumer receives the state after the change: true once checked, false once unchecked.
    return cb.onChange(() -> onClick.accept(cb.isSelected()));
  }

  public static MyCheckbox create(String caption, Runnable onChange) {
    return new MyCheckbox(caption).onChange(onChange);
  }

  public static MyCheckbox create(Action action) {
    return new MyCheckbox().withAction(action);
  }

  public MyCheckbox() {
    super();
  }

  public MyCheckbox(String caption) {
    super(caption);
  }

  @Override
  public void setAction(Action a) {
    // super.setAction replaces the text with the action's name, so the earlier caption is restored
    // unless it was empty. For example, caption "Wrap" survives an action named "Toggle", while
    // create(Action) starts empty and so shows the action's name.
    String text = getText();
    super.setAction(a);
    if (!"".equals(text)) setText(text);
  }

  public MyCheckbox withAction(Action a) {
    setAction(a); return this;
  }

  public MyCheckbox check() {
    setSelected(true); return this;
  }

  public MyCheckbox uncheck() {
    setSelected(false); return this;
  }

  public <T extends MyCheckbox> T onChange(Runnable action) {
    // Fires on both select and deselect, and listeners are never removed, so repeated calls stack
    // handlers.
    addItemListener(e -> action.run());
    return (T) this;
  }

  public <T extends MyCheckbox> T onChange(Consumer<T> action) {
    addItemListener(e -> action.accept((T) this));
    return (T) this;
  }

  public MyCheckbox small() {
    return small(Colors.GRAY_DARKER);
  }

  public MyCheckbox small(final Color color) {
    return small(color, 9);
  }

  private int normalFont;
  private int smallFont;

  public MyCheckbox small(Color color, int smallFontSize) {
    Font f = getFont();
    // Only the first call records sizes, and later calls leave smallFont unchanged. Both fields
    // stay zero until small() runs.
    if (normalFont == 0) {
      normalFont = f.getSize();
      smallFont = smallFontSize;
    }
    setForeground(color);
    setFontSize(Swing.scaleByFontSize(smallFontSize));
    setIcon(new SmallCheckIcon(color.brighter()));
    return this;
  }

  public void setFontSize(float fontSize) {
    setFont(getFont().deriveFont(fontSize));
  }

  public MyCheckbox fontSize(int fontSize) {
    Swing.setFontSize(this, Swing.scaleByFontSize(fontSize));
    return this
  ;}

  public void toggleFontSize() {
    // Switches to normalFont when the current size equals smallFont, otherwise to smallFont.
    setFontSize(getFont().getSize() == smallFont ? normalFont : smallFont);
  }

  @Override
  public void setForeground(Color fg) {
    super.setForeground(fg);
    // Only a small icon is rebuilt, and a look-and-feel icon is left alone.
    if (getIcon() instanceof SmallCheckIcon) setIcon(new SmallCheckIcon(fg.brighter()));
  }

  public MyCheckbox width(int width) {
    Swing.setWidth(this, width);
    return this;
  }

  public MyCheckbox disabled() {
    setEnabled(false);
    return this;
  }

  public MyCheckbox hidden() {
    setVisible(false);
    return this;
  }

  public MyCheckbox foreground(Color color) {
    setForeground(color);
    return this;
  }

  public MyCheckbox bold() {
    return Swing.bold(this);
  }

  public MyCheckbox grayed() {
    return foreground(Colors.GRAY_DARKER);
  }

  private static class SmallCheckIcon implements Icon {

    private static final Color ROLLOVER_BG = new Color(240, 240, 250);
    private int size = 9;
    private final Color color;

    public SmallCheckIcon(Color color) {
      this.color = color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      AbstractButton b = (AbstractButton) c;
      ButtonModel m = b.getModel();
      // The icon is centred on the component's height, 2 pixels from the left, whatever x and y
      // are; e.g. height 20 gives top 6.
      int top  = (int) (c.getSize().getHeight() / 2) - (size / 2);
      int left = 2;
      g.setColor(color); // paint check border
      g.fillRect(left, top, size, size);
      if (m.isPressed()) g.setColor(color);
      else
      if (m.isRollover()) g.setColor(ROLLOVER_BG);
      else g.setColor(Color.WHITE);  // paint check background
      // A 1-pixel frame remains; the 7x7 inside is border-coloured while pressed, tinted on
      // rollover, else white.
      g.fillRect (left + 1, top + 1, size-2, size-2);
      if (m.isSelected()) {            // paint check mark
        Graphics2D g2 = (Graphics2D) g;
        g.setColor(color);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // With size 9 the tick runs from (left+2, top+4) down to (left+4, top+6), then up to
        // (left+6, top+2).
        g.drawLine(left + 2, top + 4, left + size/2, top + size-3);
        g.drawLine(left + size/2, top + size-3, left + size - 3, top + 2);
      }
    }

    public int getIconWidth()  { return size; }

    public int getIconHeight() { return size; }

  }

}
