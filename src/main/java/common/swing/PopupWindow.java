/*
 * Fixed-size popup that puts a close button above its content and positions itself next to an
 * owner component. The close button hides the popup and runs onClose, and cancelling the popup
 * runs onClose as well. Each show method hides an already visible popup first.
 */
package common.swing;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;

import common.swing.form.FormBuilder;
import common.swing.util.PopupMenuCancelledAdapter;
import common.swing.util.Swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 A window for using as popup.
 */
public class PopupWindow extends JidePopup {
  private final int _width;
  private final int _height;
  private final Component _owner;
  private final JideButton closeButton;

  public PopupWindow(Component content, Component owner, int width, int height, Runnable onClose) {
    _owner = owner;
    _width = width;
    _height = height;
    // Created before setContent runs below, because setContent places this button above the
    // content.
    closeButton = Swing.closeIconButton(() -> {
      hidePopup();
      onClose.run();
    });
    setOwner(owner);
    setFocusable(true);
    setPreferredPopupSize(new Dimension(_width, _height));
    setContent(content);
    setDefaultMoveOperation(1);
    packPopup();
    addPopupMenuListener(PopupMenuCancelledAdapter.onCancel(onClose));
  }

  public void setContent(Component content) {
    getContentPane().removeAll();
    getContentPane().add(addCloseButton(content, closeButton));
  }

  private Component addCloseButton(Component content, JButton closeButton) {
    FormBuilder b = new FormBuilder("fill:50dlu:grow");
    b.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
    b.buttons(closeButton);
    b.setRowGap("3px");
    b.panel(content);
    return b.getPanel();
  }

  public void showDownLeft() {
    Point p = _owner.getLocationOnScreen();
    // Aligns the popup's right edge with the owner's right edge. With the owner at x=500 and width
    // 100 and a popup width of 300, x is 300 and the popup spans 300 to 600; it appears 1px below
    // the owner.
    int x = p.x - (_width - _owner.getWidth());
    if (isShowing()) hidePopup();
    showPopup(x, p.y + _owner.getHeight() + 1);
  }

  public void showUpRight() {
    Point p = _owner.getLocationOnScreen();
    int x = p.x;
    if (isShowing()) hidePopup();
    // The left edges align and the popup's bottom sits 1px above the owner, computed from the
    // stored height rather than the popup's actual size.
    showPopup(x, p.y - _height - 1);
  }
}
