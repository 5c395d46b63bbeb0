/*
 * Shows contractors in a Swing catalog with a name search, financial guarantee columns and an
 * archive view. The parent CatalogForm builds the panels and calls loadTable, which applies
 * getFilters, or the search filters while searching, unless specific ids are requested.
 * switchArchived flips archiveMode, which changes the filters, the context menu texts, the visible
 * panels and the meaning of doArchiveAction, then reloads. The list also reloads when a contractor
 * or supported tour operator form opened from here is closed.
 */
package agent.lanbevio;

import beans.field.TextField;

import catalog.CatalogForm;
import catalog.SelectionMode;

import common.base.Money;
import common.base.util.Locales;
import common.date.Date;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.impl.BooleanFilter;
import common.db.impl.TextFilter;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import order.Dict;

import org.jdesktop.application.Action;

import util.Curr;
import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

public class LanbevioCatalogForm extends CatalogForm {

  TextField name = new TextField();
  JMenuItem archiveSwitchItem = Swing.menuItem(Dict.$("showArchivedTouroperators"), this::switchArchived);
  JMenuItem archiveActionItem = Swing.menuItem(Dict.$("putToArchive"), this::doArchiveAction);

  /**
   * False shows active contractors; true shows only archived ones and makes the archive action
   * restore instead of archive.
   */
  private boolean archiveMode;

  @Override
  protected JPanel createTopPanel() {
    return ComponentBar.of(
        createButton("add"),
        createButton("edit"),
        FormBuilder.GAP,
        createLabel("label.name"),
        name,
        FormBuilder.UNRELATED_GAP,
        createButton("update"), FormBuilder.GLUE
    );
  }

  @Override
  protected JPanel createSearchResultPanel() {
    // Shown only in archive mode; its button calls switchArchived to go back to the normal list.
    return ComponentBar.of(
        Swing.button(Dict.$("returnTo"), this::switchArchived)
    );
  }

  @Override
  protected ComponentBar createBottomPanel() {
    return ComponentBar.of(
        FormBuilder.GLUE,
        messenger.getLabel(),
        progressManager.enableCancel().getProgressPanel(),
        FormBuilder.GLUE,
        FormBuilder.conditional(selectionMode != SelectionMode.None, messenger.getLabel("select")),
        FormBuilder.conditional(selectionMode != SelectionMode.None, FormBuilder.UNRELATED_GAP),
        FormBuilder.conditional(selectionMode != SelectionMode.None, createButton("select")),
        createCloseButton()
    );
  }

  @Override
  protected void init() {
    Swing.setWidth(name, 120);
    name.setMyLocale(Locales.EN);
    attachUpdateOnEnter(name);
    MyTable table = getTable();
    // Each insert goes to index 0, so the menu ends up as archive action, archive switch,
    // separator, then the existing items.
    table.getContextMenu().insert(new JSeparator(), 0);
    table.getContextMenu().insert(archiveSwitchItem, 0);
    table.getContextMenu().insert(archiveActionItem, 0);
  }

  /**
   * Both menu texts are swapped to describe the opposite state, the name bar is hidden while
   * archived rows are shown, and update reloads with the new filters.
   */
  public void switchArchived() {
    archiveMode = !archiveMode;
    archiveSwitchItem.setText(
        archiveMode ? Dict.$("showNonArchivedTouroperators") : Dict.$("showArchivedTouroperators")
    );
    archiveActionItem.setText(
        archiveMode ? Dict.$("returnFromArchive") : Dict.$("putToArchive")
    );
    searchResultPanel.setVisible(archiveMode);
    topPanel.setVisible(!archiveMode);
    update();
  }

  public void doArchiveAction() {
    // Without a selection the user is told to pick rows and nothing is written.
    if (getCatalogTable().getSelectedIds().isEmpty()) {
      Messenger.message(Dict.$("selectTouroperators"), this);
      return;
    }
    try {
      SqlUpdate update = new SqlUpdate("contractors", conn());
      // Writes the opposite of the current mode: in the normal list selected rows become archived,
      // in archive mode they are restored; the reload then drops them from the current view.
      update.set("archived", !archiveMode);
      update.condition("id", getCatalogTable().getSelectedIds());
      update.update();
      update();
    } catch (SQLException ex) {
      Log.write(ex);
      Messenger.error(ex, this);
    }
  }

  @Override
  protected void formOpened() {
    name.requestFocusInWindow();
  }

  @Action
  @Override
  public void search() {
    update();
  }

  @Override
  protected MyTable<Row> createTable() {
    return MyTable.create();
  }

  @Override
  protected void initTable() {
    MyTable table = getTable();
    table.createColumn("name", String.class, getText("column.name"));
    table.createColumn("phone", String.class, getText("column.phone"));
    table.createColumn("city", String.class, getText("column.city"));
    table.createColumn("agreement_number", String.class, getText("column.agreementNumber"));
    table.createColumn("commission", Money.class, agent.Dict.$("commissionAbbr"));
    table.createColumn("financial_guarantee_providers", String.class, getText("column.fgProviders"));
    // Declared as String because loadTable fills it with already formatted text, right-aligned
    // below.
    table.createColumn("financial_guarantee_total", String.class, getText("column.fgTotal"));
    table.setCurrencyPrecision(2);
    table.setRelativeWidth("name", 30);
    table.setRelativeWidth("phone", 25);
    table.setRelativeWidth("agreement_number", 10);
    table.setRelativeWidth("city", 10);
    table.setRelativeWidth("financial_guarantee_providers", 20);
    table.setRelativeWidth("financial_guarantee_total", 10);
    table.setHorizontalAlignment("financial_guarantee_total", HorizontalAlignment.Right);
    table.setFixedWidth("commission", 60);
    table.updateColumnSizes();
    // Loads the rows once the columns exist.
    update();
  }

  @Override
  protected void loadTable(Collection<Integer> ids) throws SQLException {
    MyTable table = getTable();
    SqlSelect select = new SqlSelect("contractors", conn());
    select.select("id");
    select.select("name");
    select.select("phone");
    select.select("agreement_number");
    select.select("agreement_valid_until");
    select.select("city.name");
    select.select("commission");
    select.select("financial_guarantee_providers");
    select.select("financial_guarantee_total");
    select.select("financial_guarantee_total_long");
    // An empty id collection means a full reload with filters; otherwise only the given
    // contractors are fetched.
    if (ids.isEmpty()) {
      select.filters(searching ? getSearchFilters() : getFilters());
    } else {
      select.condition("id", ids);
    }
    select.orderBy("name");
    Date today = Date.today();
    while (select.next()) {
      Row row = table.addRow();
      int id = select.getInt("id");
      long totalLong = select.getLong("financial_guarantee_total_long");
      if (totalLong == 0) {
        // Fall back to the int column when financial_guarantee_total_long holds no value.
        totalLong = select.getInt("financial_guarantee_total");
      }
      // Zero in both columns shows an empty cell instead of a zero amount; other totals are
      // formatted without decimals.
      String formattedTotal = totalLong == 0 ? "" : Curr.format(new BigDecimal(totalLong), 0);
      row.setId(id);
      row.setValue("name", select.getString("name"));
      row.setValue("phone", select.getString("phone"));
      row.setValue("agreement_number", select.getString("agreement_number"));
      row.setValue("city", select.getString("city.name"));
      row.setValue("commission", select.getMoney("commission"));
      row.setValue("financial_guarantee_providers", select.getString("financial_guarantee_providers"));
      row.setValue("financial_guarantee_total", formattedTotal);
      // An agreement that ended before today is shown in red; an agreement with no end date keeps
      // the default colour.
      select.getDateOpt("agreement_valid_until").filter(date -> date.soonerThan(today))
          .ifPresent(date -> table.setCellForeground("agreement_number", Colors.RED));
    }
  }

  @Override
  protected void openDocument(int id, FormContext context) {
    FormManager.self().openForm("contractors", FormMode.FORM, id, context);
  }

  @Override
  protected Collection<? extends Filter> getFilters() {
    // Archive mode ignores the name text and lists every archived contractor.
    if (archiveMode) {
      return Collections.singletonList(BooleanFilter.create("archived", true));
    }
    String text = name.getText().trim();
    if (text.isEmpty()) {
      return Collections.singletonList(BooleanFilter.create("archived", false));
    } else {
      // Spaces become % wildcards, so "sun tour" searches for "sun%tour"; a name search does not
      // filter on the archived flag.
      return Collections.singletonList(TextFilter.create("name", text.replace(" ", "%")));
    }
  }

  @Override
  public void openedFormClosed(FormClosedEvent event) {
    // Only closing these two forms can change the listed data, so other forms do not trigger a
    // reload.
    if ("supported_touroperators".equals(event.getObjectName()) || "contractors".equals(event.getObjectName())) {
      update();
    }
  }

  @Action
  public void openSupportedTouroperators() {
    FormManager.self().openForm("supported_touroperators", new FormContext(this));
  }

}
