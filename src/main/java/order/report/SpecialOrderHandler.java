/*
 * Attaches a popup menu of special order groups, read from special_order_groups (id and name), to
 * the right side of a button, but only when AppCore.lanbevio() returns true. Choosing a group runs
 * the given code with specialOrderGroup set to that group's id and resets it to 0 afterwards. The
 * menu is built when it is attached, so groups added later appear only on a later attach.
 * noSpecialOrders is a shared instance.
 */
package order.report;

import common.db.Conn;
import common.db.SqlSelect;
import common.swing.util.Swing;

import core.AppCore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.Log;

/**
 * Executes code in a specially specified order group
 */
public class SpecialOrderHandler {
  /**
   * Holds a group id only while runForSpecialGroup is running the code, and 0 at all other times.
   */
  protected int specialOrderGroup;
  public static final SpecialOrderHandler noSpecialOrders = new SpecialOrderHandler();

  public JButton attachDropDownMenu(JButton button, Conn conn, Runnable code) {
    // Without this condition the button is returned unchanged, with no menu attached.
    if (AppCore.lanbevio())
      Swing.attachDropDownMenuToRightButton(createSpecialOrderGroupMenu(conn, code), button);
    return button;
  }

  public JButton attachDropUpMenu(JButton button, Conn conn, Runnable code) {
    if (AppCore.lanbevio())
      Swing.attachDropUpMenuToRightButton(createSpecialOrderGroupMenu(conn, code), button);
    return button;
  }

  private JPopupMenu createSpecialOrderGroupMenu(Conn conn, Runnable code) {
    JPopupMenu menu = new JPopupMenu();
    SqlSelect q = new SqlSelect("special_order_groups", conn);
    q.select("id");
    q.select("name");
    try {
      while (q.next()) {
        int groupId = q.getInt("id");
        JMenuItem item = new JMenuItem(q.getString("name"));
        // Each item captures its own groupId, so every menu entry runs the code for the group it
        // was built from.
        item.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            runForSpecialGroup(groupId, code);
          }
        });
        menu.add(item);
      }
    } catch (SQLException e) {
      Log.write(e);
    }
    return menu;
  }

  private void runForSpecialGroup(int specialOrderGroup, Runnable code) {
    this.specialOrderGroup = specialOrderGroup;
    try {
      code.run();
    } finally {
      this.specialOrderGroup = 0;
    }
  }
}
