/*
 * Hyperlink-styled JideButton: create always shows the link look, sets a 2-pixel bottom margin and
 * installs the click handler.
 */
package common.swing.component;

import com.jidesoft.swing.JideButton;

import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Insets;

public class MyLinkButton extends JideButton {

  public MyLinkButton(String caption) {
    super(caption);
  }

  public static MyLinkButton create(String caption, final Runnable onClick) {
    MyLinkButton btn = new MyLinkButton(caption);
    btn.setButtonStyle(JideButton.HYPERLINK_STYLE);
    btn.setAlwaysShowHyperlink(true);
    Insets insets = new Insets(0, 0, 2, 0);
    btn.setMargin(insets);
    btn.onClick(onClick);
    return btn;
  }

  public static MyLinkButton linkButton(String caption, final Runnable onClick) {
    return create(caption, onClick);
  }

  public MyLinkButton foreground(Color color) {
    setForeground(color); return this;
  }

  public MyLinkButton hidden() {
    setVisible(false);
    return this;
  }

  /**
   * Returns void, unlike the other setters, so it ends a chain; Swing.removeActionListeners runs
   * before the new handler is added.
   */
  public void onClick(Runnable listener) {
    Swing.removeActionListeners(this);
    addActionListener(e -> listener.run());
  }

  public MyLinkButton fontSize(int size) {
    // Scales against Swing.getBaseFontSize() through setScaledFontSize, unlike the scaleByFontSize
    // path used by the sibling components.
    Swing.setScaledFontSize(this, size, Swing.getBaseFontSize());
    return this;
  }

  public MyLinkButton disabled() {
    setEnabled(false);
    return this;
  }

  public MyLinkButton grayed() {
    return foreground(Colors.GRAY_DARKER);
  }

}
