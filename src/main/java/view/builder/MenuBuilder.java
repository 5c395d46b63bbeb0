/*
 * Menu XML read here (/<module>/config/<module>_menu.xml, UTF-8):
 *
 * <menu>                                          the root; its <menu> children form the menu bar
 *   <menu name="file" label="File">               a menu; menus may be nested
 *     <item name="configuration" label="Settings"/>   a command or object name, see callObject
 *     <separator/>
 *     <item name="exit" label="Exit"/>
 *   </menu>
 * </menu>
 *
 * A missing label is looked up in the dictionary under the name. Menus and items the customizer
 * finds not accessible are left out.
 */
package view.builder;

import com.google.common.base.Strings;

import common.base.dict.Dict;
import common.db.Conn;
import common.db.schema.util.XML;

import core.AppCore;
import core.model.User;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Builds the main window's menu bar. Each item is a JMenuItem named after the item; its action
 * passes the event to the listener and carries the enclosing menu's name as the value "menu".
 */
public class MenuBuilder {

  private final ActionListener listener;
  private final MenuCustomizer customizer;

  public MenuBuilder(ActionListener listener, MenuCustomizer customizer) {
    this.listener = listener;
    this.customizer = customizer;
  }

  /**
   * A null stream gives an empty menu bar.
   */
  public JMenuBar createMenuBar(InputStream in) {
    JMenuBar menuBar = new JMenuBar();
    Document doc = in == null ? null : XML.parse(in);
    if (doc == null)
      return menuBar;
    User user = AppCore.currentUser();
    try (Conn conn = Conn.create()) {
      for (Element menu : XML.children("menu", doc.getRootElement()))
        if (customizer.isAccessible(XML.attr("name", menu), user, conn))
          menuBar.add(createMenu(menu, user, conn));
    }
    return menuBar;
  }

  private JMenu createMenu(Element element, User user, Conn conn) {
    String menuName = XML.attr("name", element);
    JMenu menu = new JMenu(label(element));
    menu.setName(menuName);
    for (Element child : element.getChildren()) {
      String name = XML.attr("name", child);
      switch (child.getName()) {
        case "menu":
          if (customizer.isAccessible(name, user, conn))
            menu.add(createMenu(child, user, conn));
          break;
        case "item":
          if (customizer.isAccessible(name, user, conn))
            menu.add(createItem(child, menuName));
          break;
        case "separator":
          menu.addSeparator();
          break;
        default:
          break;
      }
    }
    return menu;
  }

  private JMenuItem createItem(Element element, String menuName) {
    Action action = new AbstractAction(label(element)) {
      @Override
      public void actionPerformed(ActionEvent event) {
        listener.actionPerformed(event);
      }
    };
    action.putValue("menu", menuName);
    JMenuItem item = new JMenuItem(action);
    item.setName(XML.attr("name", element));
    return item;
  }

  private static String label(Element element) {
    String label = XML.attr("label", element);
    return Strings.isNullOrEmpty(label) ? Dict.$(XML.attr("name", element)) : label;
  }
}
