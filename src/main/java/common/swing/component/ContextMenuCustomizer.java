/*
 * Rebuilds a popup menu from a queued list. Calls append new items, separators or the menu's
 * current items, and end() replaces the menu contents with the queue in order.
 */
package common.swing.component;

import com.google.common.collect.Lists;

import common.swing.util.Swing;

import java.awt.Component;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ContextMenuCustomizer {
  
  private final JPopupMenu menu;
  private final List<Component> items;
  private int skipCount;
  
  public ContextMenuCustomizer(JPopupMenu menu) {
    this.menu = menu;
    items = Lists.newArrayList();
  }
  
  public ContextMenuCustomizer item(String text, Runnable action) {
    return addItem(Swing.menuItem(text, action));
  }
  
  private ContextMenuCustomizer addItem(Component item) {
    if (skipCount == 0) {
      items.add(item);
    } else {
      // skip(n) makes only the next item go to index n, clamped to the list size; e.g. with three
      // queued items, skip(1) puts it second.
      items.add(Math.min(items.size(), skipCount), item);
      skipCount = 0;
    }
    return this;
  }
  
  public ContextMenuCustomizer item(JMenuItem item) {
    return addItem(item);
  }

  public ContextMenuCustomizer item(Supplier<Component> itemCreator) {
    return addItem(itemCreator.get());
  }
  
  public ContextMenuCustomizer separator() {
    // A leading separator is dropped while the queue is empty.
    return items.isEmpty() ? this : addItem(new JPopupMenu.Separator());
  }
  
  public ContextMenuCustomizer existingItems() {
    items.addAll(Swing.menuItems(menu));
    return this;
  }
  
  public ContextMenuCustomizer skip(int count) {
    this.skipCount = count;
    return this;
  }
  
  public void build() {
    end();
  }
  
  public void end() {
    menu.removeAll();
    items.forEach(menu::add);
  }
}
