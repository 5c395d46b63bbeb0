/*
 * Builds an abstract Swing tab that lists print templates of the type a subclass supplies, and
 * wires a toolbar, a context menu and double-click to template operations. The constructor creates
 * the shared TemplateTable and a TemplateOps bound to the connection supplier and the info label,
 * then hooks the listeners. build() must then be called to lay out the panel and set tabComponent,
 * which the wait-cursor helper uses. update() reloads templates through ops and shows either the
 * hidden or the visible ones depending on the toggle, while updateRowActions() enables menu items
 * and buttons for the current selection.
 */
package base.templates;

import base.Dict;
import base.model.PrintTemplateType;
import base.templates.Template.Separator;
import base.templates.TemplateTable.ContextMenuItem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.AppParams;
import common.base.util.Log;
import common.db.Conn;
import common.forms.InfoLabel;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;

import java.awt.Component;
import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import util.Mail;
import util.Messenger;

public abstract class TemplateTab implements TemplateSettings {
  /**
   * Created with the default renderer, so hidden rows are grayed and custom templates that were
   * never updated show in red.
   */
  protected final TemplateTable table = new TemplateTable().withDefaultRenderer();
  protected final TemplateOps ops;
  
  InfoLabel infoLabel;
  JPanel tabComponent;
  /**
   * Shown only in hidden mode, where it restores the selected hidden template.
   */
  JButton unhideButton = Swing.button(Dict.$("restore"), this::unhide);
  /**
   * Switches between listing visible and hidden templates; its label carries the hidden count, and
   * it stays invisible while no template is hidden.
   */
  JToggleButton hiddenModeToggle = new JToggleButton();
  JButton editButton;
  JButton publishButton;
  JButton renameButton;
  
  public TemplateTab(Supplier<Conn> conn) {
    infoLabel = InfoLabel.create();
    // Operations report through the same info label that build() places in the toolbar.
    ops = new TemplateOps(conn, infoLabel);
    unhideButton.setVisible(false);
    hiddenModeToggle.setVisible(false);
    hiddenModeToggle.addItemListener(evt -> hiddenModeSwitched());
    
    // Separator entries become popup separators; every other entry is mapped to a handler by
    // menuItemAction.
    table.initContextMenu(ImmutableList.of(
        ContextMenuItem.OpenDir,
        ContextMenuItem.Separator,
        ContextMenuItem.AddTemplate,
        ContextMenuItem.MakeCopy,
        ContextMenuItem.AddSeparator,
        ContextMenuItem.Separator,
        ContextMenuItem.HideTemplate,
        ContextMenuItem.RemoveTemplate,
        ContextMenuItem.Separator,
        ContextMenuItem.SendTemplate
    ), this::menuItemAction);
    
    table.onDoubleClick(this::edit);
    // Each selection change recomputes which menu items and buttons are enabled.
    table.onSelect(item -> updateRowActions());
    ops.installFileDropAndOrdering(templateType(), table, ()->{});
    // The buttons are created by ops but call this tab's handlers, which act on the selected row.
    editButton = ops.editButton(this::edit);
    publishButton = ops.publishButton(this::publish);
    renameButton = ops.renameButton(this::rename);
  }
  
  /**
   * In hidden mode the edit, publish and rename buttons and the context menu are switched off, so
   * only restore is offered for hidden templates; the list is then reloaded with row 0 selected.
   */
  public void hiddenModeSwitched() {
    boolean hiddenMode = hiddenModeToggle.isSelected();
    ImmutableList.of(editButton, publishButton, renameButton)
        .forEach(b -> b.setVisible(!hiddenMode));
    table.setContextMenuEnabled(!hiddenMode);
    unhideButton.setVisible(hiddenMode);
    update(Optional.empty());
  }
  
  /**
   * The publish button is left out when AppCore.local() is true, matching the table, which hides
   * its published column in that case.
   */
  public Component build() {
    ComponentBar bar = ComponentBar.bar(
        unhideButton,
        0,
        editButton,
        FormBuilder.RELATED_GAP,
        FormBuilder.conditional(!AppCore.local(), publishButton),
        FormBuilder.UNRELATED_GAP,
        renameButton,
        FormBuilder.UNRELATED_GAP,
        infoLabel.label(),
        FormBuilder.GLUE,
        hiddenModeToggle
    );
    
    FormBuilder builder = createTabFormBuilder();
    builder.field(applyBarBorder(bar));
    builder.setRowGap("5px");
    builder.panel(table);
    builder.field(createNameTemplateBar(table));
    // Kept so waited() can switch the cursor on this panel.
    tabComponent = builder.getPanel();
    return tabComponent;
  }
  
  public void update() {
    update(Optional.empty());
  }
  
  /**
   * Clears and refills the table on every call, then selects selectRow or row 0. The hidden count
   * is taken from all loaded templates, not the filtered list: with 5 templates of which 2 are
   * hidden, the toggle shows 2 in either mode. On SQLException the error is logged and shown, and
   * the table stays empty.
   */
  public void update(Optional<Integer> selectRow) {
    table.clear();
    boolean hiddenMode = hiddenModeToggle.isSelected();
    
    try {
      List<Template> templates = ops.getTemplates(templateType(), false);
      
      // in hidden mode only hidden templates are listed, otherwise only visible ones
      List<Template> items = templates.stream()
          .filter(t -> (t.hidden && hiddenMode) || (!t.hidden && !hiddenMode))
          .collect(Collectors.toList());
      
      table.addRows(items);
      table.selectRow(selectRow.orElse(0));
      
      int hiddenCount = (int) templates.stream().filter(t -> t.hidden).count();
      updateHiddenModeToggle(hiddenCount);
      
    } catch (SQLException e) {
      Log.write(e);
      Messenger.message("Ошибка загрузки информации о шаблонах", e.getMessage(), "", table);
    }
  }
  
  /**
   * Visibility follows the count, so once the last hidden template is restored the toggle
   * disappears; the text is the "hidden" dictionary entry filled with the count.
   */
  private void updateHiddenModeToggle(int hiddenCount) {
    hiddenModeToggle.setVisible(hiddenCount > 0);
    hiddenModeToggle.setText(Dict.$("hidden", hiddenCount));
    hiddenModeToggle.setVisible(hiddenCount > 0);
  }
  
  /**
   * Subclasses choose which template type this tab loads, adds and reorders.
   */
  protected abstract PrintTemplateType templateType();
  
  /**
   * Shows the wait cursor on the tab while r runs; the finally block restores the default cursor
   * even if r throws.
   */
  private void waited(Runnable r) {
    Swing.showWaitCursor(tabComponent);
    try {
      r.run();
    } finally {
      Swing.showDefaultCursor(tabComponent);
    }
  }
  
  /**
   * Does nothing when no row is selected; double-click and the edit button both land here.
   */
  private void edit() {
    table.selected().ifPresent(t ->
        waited(() -> ops.edit(t, table)));
  }
  
  /**
   * The row is replaced only when ops returns a non-null template, so a publish that yields null
   * leaves the row as it was.
   */
  private void publish() {
    table.selected().ifPresent(t -> waited(() -> {
      Template published = ops.publish(t);
      if (published != null) {
        table.replaceRow(t, published);
      }
    }));
  }
  
  /**
   * Separator and any entry not listed get a no-op runnable.
   */
  private Runnable menuItemAction(ContextMenuItem item) {
    switch (item) {
      case OpenDir:         return this::openDir;
      case MakeCopy:        return this::makeCopy;
      case AddSeparator:    return this::addSeparator;
      case AddTemplate:     return this::add;
      case RemoveTemplate:  return this::remove;
      case HideTemplate:    return this::hide;
      case SendTemplate:    return this::send;
      default:              return () -> {};
    }
  }
  
  /**
   * Runs consumer on the selected template, or not at all when nothing is selected; most menu
   * handlers go through it.
   */
  private void with(Consumer<Template> consumer) {
    table.selected().ifPresent(consumer);
  }
  
  private void openDir() {
    with(ops::openDirWithTemplate);
  }
  
  /**
   * Finds a free clone version starting from 2 and proposes a name for it; the copy is made only
   * when the dialog returns a value, using that name and the same start version.
   */
  private void makeCopy() {
    with(tmpl -> {
      int startVersion = ops.findCloneVersion(tmpl.file.path, 2);
      String name = tmpl.file.name;
      Dialogs.inputString("Введите название шаблона", ops.getCloneName(name, startVersion), table,
          val -> ops.makeCloneWithName(tmpl, val, startVersion, table));
    });
  }
  
  /**
   * Inserts a separator at the selected row's index, then stores the whole table order through ops
   * and notifies listeners. On SQLException the error is only logged, and the separator stays in
   * the table.
   */
  private void addSeparator() {
    Separator separator = new Template.Separator(0, templateType());
    table.insertRow(separator, table.getSelectedRow());
  
    try {
      ops.reorder(Lists.newArrayList(table.getRows()));
      ops.fireTemplateChanged();
    } catch (SQLException e) {
      Log.write(e);
    }
  }
  
  private void add() {
    ops.addTemplate(templateType(), table, ()->{});
  }
  
  private void remove() {
    with(tmpl -> ops.removeTemplate(tmpl, table));
  }
  
  /**
   * Mails the selected template's file, resolved under the application data directory by its
   * custom path, with the template path in the subject.
   */
  private void send() {
    with(tmpl -> Mail.send("Шаблон " + tmpl.file.path,
        "support@mail.example", new File(AppParams.dataDir(), tmpl.getCustomPath())));
  }
  
  private void rename() {
    with(tmpl -> ops.rename(tmpl, table, () -> {}));
  }
  
  /**
   * After hiding, the list is reloaded and the row above the hidden one is selected, or row 0 if
   * it was first; hiding row 3 selects row 2.
   */
  private void hide() {
    with(tmpl -> {
      int row = table.getRowNumber(tmpl);
      ops.hide(tmpl);
      update(Optional.of(row > 0 ? row - 1 : 0));
    });
  }
  
  /**
   * Reached from the restore button, which shows only in hidden mode, where the table lists hidden
   * templates; the same row index is reselected after the reload.
   */
  private void unhide() {
    with(tmpl -> {
      int row = table.getRowNumber(tmpl);
      ops.unhide(tmpl);
      // the last hidden template was restored, leave hidden mode
      if (table.getRowCount() == 1) hiddenModeToggle.setSelected(false);
      update(Optional.of(row));
    });
  }
  
  /**
   * With no selection every menu item is disabled, and a separator row allows only adding and
   * removing a template. For a template, opening its folder and removing need custom, sending
   * needs it not to be standard, and the table returns null for entries missing from this menu,
   * which are skipped.
   */
  public void updateRowActions() {
    Template selected = table.getSelectedItem();
    boolean rowSelected = selected != null;
    boolean separatorSelected = rowSelected && selected instanceof Separator;
    
    for (ContextMenuItem item : ContextMenuItem.values()) {
      JMenuItem menuItem = table.menuItem(item);
      if (menuItem == null) continue;
      
      if (rowSelected) {
        if (separatorSelected) {
          switch (item) {
            case AddTemplate:
            case RemoveTemplate:
              menuItem.setEnabled(true);
              break;
            default:
              menuItem.setEnabled(false);
          }
        } else {
          switch (item) {
            case OpenDir:     menuItem.setEnabled(selected.custom); break;
            case MakeCopy:    menuItem.setEnabled(true); break;
            // Disabled on row 0, so a separator is never inserted at the very top.
            case AddSeparator:menuItem.setEnabled(table.getSelectedRow() > 0); break;
            case AddTemplate: menuItem.setEnabled(true); break;
            case RemoveTemplate: menuItem.setEnabled(selected.custom); break;
            case HideTemplate: menuItem.setEnabled(true); break;
            case SendTemplate: menuItem.setEnabled(!selected.standard); break;
            default:          menuItem.setEnabled(false);
          }
        }
      } else {
        menuItem.setEnabled(false);
      }
    }
    
    // Publish needs a custom row; rename and edit need any row that is not a separator.
    publishButton.setEnabled(rowSelected && selected.custom);
    renameButton.setEnabled(rowSelected && !separatorSelected);
    editButton.setEnabled(rowSelected && !separatorSelected);
  }
}
