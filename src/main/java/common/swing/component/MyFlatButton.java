/*
 * Flat JideButton factories, where every variant is unfocusable, uses button style 0, and gets an
 * action listener only when a click handler is given.
 */
package common.swing.component;

import com.jidesoft.swing.JideButton;

import common.swing.util.Swing;

import java.awt.Color;

import javax.swing.Icon;

public class MyFlatButton extends JideButton {

  public static MyFlatButton flatIconButton(Icon icon, final String tip, final Runnable onClick) {
    // The tip argument becomes the tooltip, and the button shows only its icon.
    return new MyFlatButton(icon, "", tip, onClick);
  }

  public static MyFlatButton flatButton(Icon icon, String caption) {
    // Here the caption argument is used as the tooltip, and the visible text stays empty.
    return new MyFlatButton(icon, "", caption, null);
  }

  public static MyFlatButton flatButton(Icon icon, String caption, final Runnable onClick) {
    return new MyFlatButton(icon, caption, "", onClick);
  }

  public static MyFlatButton flatButton(String caption, final Runnable onClick) {
    return new MyFlatButton(null, caption, "", onClick);
  }

  public static MyFlatButton flatButton(String caption) {
    return new MyFlatButton(null, caption, "", null);
  }

  private MyFlatButton(Icon icon, String caption, String toolTip, Runnable onClick) {
    super(icon);
    setText(caption);
    // An empty string means no tooltip, so setToolTipText(null) is used rather than an empty tip.
    if ("".equals(toolTip)) setToolTipText(null);
    else setToolTipText(toolTip);
    setButtonStyle(0);
    if (onClick != null) addActionListener(e -> onClick.run());
    setFocusable(false);
  }

  public MyFlatButton hidden() {
    setVisible(false);
    return this;
  }

  public MyFlatButton onClick(Runnable action) {
    // Swing.removeActionListeners runs before the new handler is added, as in MyButton.onClick.
    Swing.removeActionListeners(this);
    addActionListener(e -> action.run());
    return this;
  }

  public MyFlatButton disabled() {
    setEnabled(false);
    return this;
  }

  public MyFlatButton bold() {
    Swing.bold(this);
    return this;
  }

  public MyFlatButton foreground(Color color) {
    setForeground(color);
    return this;
  }

  public MyFlatButton fontSize(int size) {
    Swing.setFontSize(this, Swing.scaleByFontSize(size));
    return this;
  }

}
