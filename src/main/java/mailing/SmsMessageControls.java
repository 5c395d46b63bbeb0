/*
 * Builds Swing drop-down menus for picking a message template or a sending gateway, and each menu
 * item passes its template or gateway to the caller's callback.
 */
package mailing;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import common.swing.component.MySplitButton;
import common.swing.util.Swing;

import core.AppCore;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import mailing.model.MessageTemplate;
import mailing.model.MessageType;

import sms.model.LinkedSmsGateway;

public class SmsMessageControls {

  public static void createTemplateMenu(List<MessageTemplate> list, JButton button, JMenuItem otherItem,
                                        Consumer<MessageTemplate> callback, Consumer<MessageType> otherCallback) {
    Swing.MyPopupMenu menu = createTemplateMenu(list, callback);

    // The extra item is shown only to users who may view message templates.
    if (AppCore.accessControl().canView("message_templates")) {
      menu.addSeparator();
      menu.add(otherItem);
    }
    Swing.attachDropDownMenuToButton(menu, button);
  }

  public static void createTemplateMenu(List<MessageTemplate> list, JButton button, Consumer<MessageTemplate> callback) {
    Swing.MyPopupMenu menu = createTemplateMenu(list, callback);
    Swing.attachDropDownMenuToButton(menu, button);
  }

  /**
   * With templates of a single type the menu is flat; otherwise there is one submenu per type in
   * MessageType declaration order, and an empty list takes the second branch and yields an empty
   * menu.
   */
  private static Swing.MyPopupMenu createTemplateMenu(List<MessageTemplate> list, Consumer<MessageTemplate> callback) {
    Swing.MyPopupMenu menu;
    Multimap<MessageType, MessageTemplate> typeMap = groupTemplatesByType(list);
    if (typeMap.keySet().size() == 1) {
      menu = Swing.popupMenu(list.stream().map(x -> templateMenuItem(x, callback)).collect(Collectors.toList()));
    } else {
      menu = new Swing.MyPopupMenu();
      for (MessageType type : MessageType.values()) {
        if (typeMap.containsKey(type)) {
          // The trailing spaces pad the submenu label.
          JMenu typeMenu = new JMenu(type.pluralLabel + "    ");
          typeMap.get(type).forEach(x -> typeMenu.add(templateMenuItem(x, callback)));
          menu.add(typeMenu);
        }
      }
    }
    return menu;
  }

  /**
   * ArrayListMultimap keeps the list order within each type.
   */
  public static Multimap<MessageType, MessageTemplate> groupTemplatesByType(List<MessageTemplate> list) {
    Multimap<MessageType, MessageTemplate> map = ArrayListMultimap.create();
    for (MessageTemplate t : list) {
      map.put(t.type, t);
    }
    return map;
  }

  public static JMenuItem templateMenuItem(MessageTemplate template,
                                           Consumer<MessageTemplate> callback) {
    return Swing.menuItem(template.name, () -> callback.accept(template));
  }

  /**
   * Nothing is added for an empty gateway list; the default suffix appears only when the gateway
   * is the default and canSendByDefault is true.
   */
  public static void addGatewaysToSendButton(List<LinkedSmsGateway> linkedGateways, MySplitButton sendButton,
                                             boolean canSendByDefault, Consumer<LinkedSmsGateway> callback) {
    if (!linkedGateways.isEmpty()) {
      sendButton.addSeparator();
      linkedGateways.forEach(x -> {
        String title = Dict.$("sendVia", x.gateway.title());
        if (x.isDefaultGateway && canSendByDefault) {
          title += " (" + Dict.$("byDefault") + ")";
        }
        sendButton.addMenuItem(Swing.menuItem(title, () -> callback.accept(x)));
      });
    }
  }
}
