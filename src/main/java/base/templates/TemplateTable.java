/*
 * Defines the Swing table of print templates: five columns whose values a value adapter computes
 * from each Template row, an optional renderer that colors rows, and a context menu built from
 * ContextMenuItem entries. initContextMenu must run before menuItem(), since the lookup map is
 * created there. The name_template cell of the selected row can be overridden by a supplier set
 * through setNameTemplateRenderer.
 */
package base.templates;

import com.google.common.collect.Maps;

import common.base.date.Datetime;
import common.swing.component.table.CellRendererHandler;
import common.swing.component.table.MyTable;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import report.ReportUtils;

import util.SwingUtils;

public class TemplateTable
    extends MyTable<Template>
{
  /**
   * The default yields empty, so the selected row shows its own nameTemplate until a supplier is
   * set.
   */
  protected Supplier<Optional<String>> nameTemplateRenderer = Optional::empty;
  
  public TemplateTable() {
    disableExport();
    setColumnLabelProvider(getClass());
    
    createColumn("name", String.class);
    createColumn("name_template", String.class);
    createColumn("path", String.class);
    createColumn("last_update", Datetime.class);
    createColumn("published", Datetime.class);
    if (AppCore.local()) hideColumns("published");
    
    setFixedWidth("published", 100);
    setFixedWidth("last_update", 100);
    
    setColumnValueAdapter((row, column) -> {
      switch (column) {
        case "name":          return row.file.name;
        // Only the row that is the selected item, by identity, asks the supplier, and it falls
        // back to the stored nameTemplate when the supplier returns empty.
        case "name_template": return row == getSelectedItem()
            ? nameTemplateRenderer.get().orElse(row.nameTemplate)
            : row.nameTemplate;
        // Templates that are not custom show an empty path.
        case "path":          return row.custom
            ? ReportUtils.getAbsoluteTemplatePath(row.file.path, true, row.draft)
            : "";
        case "last_update":   return row.lastUpdate;
        case "published":     return row.publishedOn;
        default:              return null;
      }
    });
  }
  
  /**
   * Returns this so the call can be chained after the constructor.
   */
  public TemplateTable withDefaultRenderer() {
    setCellRendererHandler(defaultRowRenderer());
    return this;
  }
  
  public void setNameTemplateRenderer(Supplier<Optional<String>> nameTemplateRenderer) {
    this.nameTemplateRenderer = nameTemplateRenderer;
  }
  
  /**
   * Later rules override earlier ones: hidden rows turn dark gray, the column at index 2 is always
   * light gray, and a custom template with no last update gets red in column 0 and pale red in
   * column 1.
   */
  protected CellRendererHandler<Template> defaultRowRenderer() {
    return (c, item, row, col, selected) -> {
      Color color = getForeground();
      if (item.hidden) color = Colors.GRAY_DARKER;
      if (col == 2) color = Colors.GRAY;
      
      // custom template that has never been updated
      if (item.custom && item.lastUpdate == null) {
        if (col == 0) {
          color = Colors.RED;
        }
        else if (col == 1) {
          color = Colors.PALE_RED_DARKER;
        }
      }
      
      c.setForeground(color);
    };
  }
  
  /**
   * Labels are the menu texts; the Separator label goes unused because initContextMenu turns that
   * entry into a popup separator.
   */
  public static enum ContextMenuItem {
    Separator("-"), OpenDir("Открыть папку с шаблоном"),
    MakeCopy("Создать копию"),
    AddSeparator("Добавить разделитель"), AddTemplate("Добавить шаблон"), HideTemplate("Скрыть"),
    RemoveTemplate("Удалить"),
    SendTemplate("Послать шаблон в Cлужбу поддержки");
    
    public final String label;
    
    ContextMenuItem(final String label) {
      this.label = label;
    }
  }
  
  /**
   * Holds only the non-separator entries passed to initContextMenu, and stays null until that
   * call.
   */
  private Map<ContextMenuItem, JMenuItem> menuItemMap;
  
  /**
   * Clears the existing context menu and rebuilds it in list order, resolving each entry's action
   * once through event. A duplicate entry adds a second menu item, and the map keeps the last one.
   */
  public void initContextMenu(List<ContextMenuItem> items, Function<ContextMenuItem, Runnable> event) {
    menuItemMap = Maps.newHashMap();
    JPopupMenu menu = SwingUtils.clearMenu(getContextMenu());
    
    items.forEach(item -> {
      if (item == ContextMenuItem.Separator) {
        menu.addSeparator();
      } else {
        JMenuItem menuItem = Swing.menuItem(item.label, event.apply(item));
        menuItemMap.put(item, menuItem);
        menu.add(menuItem);
      }
    });
  }
  
  /**
   * Returns null for entries that are not in the menu.
   */
  public JMenuItem menuItem(ContextMenuItem item) {
    return menuItemMap.get(item);
  }
}
