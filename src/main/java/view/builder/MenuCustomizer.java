package view.builder;

import common.db.Conn;

import core.model.User;

/**
 * Decides which menus and menu items the user gets.
 */
public interface MenuCustomizer {
  boolean isAccessible(String item, User user, Conn conn);
}
