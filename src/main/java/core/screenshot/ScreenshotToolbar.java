/*
 * A 0.9-opacity window owned by the screenshot window, holding highlight, shoot, send and cancel
 * buttons bound by name to actions on actionTarget. The buttons cannot take focus, so clicking
 * them leaves key focus on the layer. The window is packed so ScreenshotFrame can use its size to
 * place it above the frame's corner.
 */
package core.screenshot;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialLineBorder;

import common.swing.Resources;
import common.swing.util.Colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class ScreenshotToolbar extends JWindow {

  private JideButton highlightButton = new JideButton();
  private JideButton shootButton = new JideButton();
  private JideButton cancelButton = new JideButton();
  private JideButton sendButton = new JideButton();


  public ScreenshotToolbar(Window parent, Object actionTarget) {
    super(parent);

    JideSwingUtilities.setWindowOpacity(this, 0.9f);

    shootButton.setFocusable(false);
    cancelButton.setFocusable(false);
    highlightButton.setFocusable(false);
    sendButton.setFocusable(false);

    shootButton.setButtonStyle(0);
    cancelButton.setButtonStyle(0);
    highlightButton.setButtonStyle(0);
    sendButton.setButtonStyle(0);


    // Action names must match @Action methods on actionTarget, such as those in ScreenshotFrame.
    highlightButton.setAction(Resources.getAction("highlight", actionTarget));
    shootButton.setAction(Resources.getAction("shoot", actionTarget));
    cancelButton.setAction(Resources.getAction("cancel", actionTarget));
    sendButton.setAction(Resources.getAction("send", actionTarget));


    int margin = 3;
    JPanel pane = new JPanel();
    pane.setOpaque(true);
    pane.setBackground(Colors.SELECTION_COLOR);
    pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
    // 1-pixel black rounded outline, then 3 pixels of padding inside it.
    pane.setBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.BLACK, 1, true, 9), BorderFactory.createEmptyBorder(margin, margin, margin, margin)));
    pane.add(highlightButton);
    // A 30-pixel gap sets highlight apart from the other three, which are 10 pixels apart.
    pane.add(Box.createHorizontalStrut(30));
    pane.add(shootButton);
    pane.add(Box.createHorizontalStrut(10));
    pane.add(sendButton);
    pane.add(Box.createHorizontalStrut(10));
    pane.add(cancelButton);

    getContentPane().add(pane, BorderLayout.CENTER);

    // Packing fixes the width and height that showToolbar subtracts to position the window.
    pack();

  }
}
