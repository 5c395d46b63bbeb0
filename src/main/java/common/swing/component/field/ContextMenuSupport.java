/*
 * Gives a text component a right-click popup with copy and paste actions. install adds the mouse
 * listener. The menu is built on first use and then reused, and its actions are looked up through
 * Resources by name against this object's @Action methods. copy takes the selection when there is
 * one; otherwise it places the component's whole text on the system clipboard.
 */
package common.swing.component.field;

import common.swing.Resources;
import common.swing.util.Swing;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Action;

public class ContextMenuSupport {
  protected JTextComponent component;
  protected JPopupMenu menu;

  public ContextMenuSupport(JTextComponent component) {
    this.component = component;
  }

  public ContextMenuSupport install() {
    component.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
          showPopupMenu(e);
        }
      }
    });
    return this;
  }

  public void showPopupMenu(MouseEvent e) {
    JPopupMenu menu = getContextMenu();
    // A menu with no entries is not shown at all.
    if (menu.getSubElements().length > 0) {
      Swing.showMenu(menu, e);
    }
  }

  public JPopupMenu getContextMenu() {
    if (menu != null) return menu;

    menu = new JPopupMenu();
    menu.add(Resources.getAction("copy", this));
    menu.add(Resources.getAction("paste", this));
    return menu;
  }

  @Action
  public void copy() {
    // Null or empty text copies nothing and leaves the clipboard as it was.
    if (component.getText() == null || "".equals(component.getText()))
      return;
    if (component.getSelectedText() == null || "".equals(component.getSelectedText())) {
      // With no selection, the full text is copied rather than nothing.
      Transferable transferable = getTransferable(component);
      // A null owner means no callback when another program takes over the clipboard.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    } else {
      component.copy();
    }
  }

  @Action
  public void paste() {
    component.paste();
  }

  public static Transferable getTransferable(JTextComponent component) {
    return getTransferable(component.getText());
  }

  public static Transferable getTransferable(String text) {
    return new Transferable() {
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.stringFlavor};
      }
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Compares by identity with the shared stringFlavor constant, so an equal but separate
        // flavor instance is reported as unsupported.
        return flavor == DataFlavor.stringFlavor;
      }
      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor returns null rather than throwing UnsupportedFlavorException.
        return flavor == DataFlavor.stringFlavor ? text : null;
      }
    };
  }
}
