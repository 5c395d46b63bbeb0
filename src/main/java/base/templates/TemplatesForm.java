/*
 * Builds the print-template management window: a tabbed form whose order tab carries a table, a
 * toolbar and a context menu. The financial and report tabs share table and publish logic, and the
 * contract and invoice tabs are built and refreshed by separate tab objects. Database and file
 * work goes through one TemplateOps instance that fetches the form's connection on each use. Most
 * changes to order templates end by invalidating OrderPrintItems.SELF, and some also call
 * ops.fireTemplateChanged. updateTable reloads the order table, shows either the hidden or the
 * visible templates, reloads the touroperator map and restores the selection from rowToSelect.
 */
package base.templates;

import base.model.PrintTemplateType;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.jidesoft.swing.JideTabbedPane;

import common.base.AppParams;
import common.base.dict.Dict;
import common.base.util.FileUtils;
import common.base.util.Log;
import common.forms.InfoLabel;
import common.swing.component.table.CellRendererHandler;
import common.swing.component.table.renderer.StyledValue;
import common.swing.component.table.renderer.StyledValueRenderer;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;

import forms.AbstractCustomForm;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

import order.dao.OrderTemplateDao;
import order.output.OrderPrintItems;

import org.jdesktop.application.Action;

import report.ReportUtils;

import util.Mail;
import util.Messenger;
import util.SwingUtils;
import util.sql.SqlUpdate;

import static common.swing.form.ComponentBar.bar;
import static common.swing.form.ComponentBar.of;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.RELATED_GAP;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.form.FormBuilder.conditional;

/**
 * Form for managing print templates across five tabs: order, financial documents and reports are
 * kept here, while contracts and invoices are delegated to their own tab classes. Order templates
 * carry the extra state: hidden flag, drafts, separators, clones, lanbevio links and digital
 * signature.
 */
public class TemplatesForm extends AbstractCustomForm implements TemplateSettings {

  /**
   * Tab order matters: the change listener in build reloads tabs by index 1 to 4, so inserting a
   * tab ahead of them shifts which table gets refreshed.
   */
  JideTabbedPane tabs = Swing.tabPane();

  /**
   * No default renderer here, because initOrderTable installs a row-colour handler and custom
   * renderers for the name columns.
   */
  TemplateTable orderTable = new TemplateTable();
  TemplateTable financialDocumentTable = new TemplateTable().withDefaultRenderer();
  TemplateTable reportTable = new TemplateTable().withDefaultRenderer();

  /**
   * The publish buttons are placed in the toolbars only when the application is not in local mode,
   * through conditional in the tab builders.
   */
  JButton publishOrderButton = createButton("publishOrder");
  JButton publishFinancialDocumentButton = createButton("publishFinancialDocument");
  JButton publishReportButton = createButton("publishReport");

  JButton renameButton = createButton("rename");

  JButton digitalSignatureButton = buttonDict("digitalSignatureAbbr", this::setDigitalSignature);

  JButton changeOrderButton = buttonDict("change", this::changeOrder);
  JButton changeFinancialDocumentButton = buttonDict("change", this::changeFinancialDocument);
  JButton changeReportButton = buttonDict("change", this::changeReport);

  /**
   * Switches the order table between visible and hidden templates. updateHiddenToggle shows it
   * only while at least one hidden order template exists.
   */
  JToggleButton hiddenTemplatesToggle = new JToggleButton();

  JMenuItem removeTemplateItem = new JMenuItem(action("removeTemplate"));
  JMenuItem addSeparatorItem = new JMenuItem(action("addSeparator"));
  JMenuItem addTemplateItem = new JMenuItem(action("addOrderTemplateFile"));
  JMenuItem makeCloneItem = new JMenuItem(action("makeClone"));
  JMenuItem useStandardTemplateItem = new JMenuItem(action("useStandard"));
  /**
   * Starts with no text. updateRowActions assigns either the hide or the unhide action, depending
   * on the selected row's hidden flag.
   */
  JMenuItem hiddenSwitchItem = new JMenuItem("");
  JMenuItem sendCustomTemplateItem = new JMenuItem(action("sendCustomTemplate"));
  JMenuItem deleteDraftTemplateItem = new JMenuItem(action("deleteDraftTemplate"));
  JMenuItem showStandardItem = new JMenuItem(action("showStandardTemplate"));
  JMenuItem openDirItem = new JMenuItem(action("openDir"));
  /**
   * Uses a plain listener rather than an action. It stays disabled until a non-separator row is
   * selected.
   */
  JMenuItem lanbevioItem = new JMenuItem(Dict.$("touroperators") + "...");

  /**
   * A row to reselect after the next updateTable, matched by file path because a reload creates
   * new row objects. setHidden sets it to the row above a template being hidden.
   */
  private Optional<Template> rowToSelect = Optional.empty();
  /**
   * Touroperator links keyed by template file path. updateTable reloads it, the name renderer and
   * chooseTouroperators read it, and openedFormClosed updates one entry.
   */
  private Map<String, List<Template.Lanbevio>> touroperators = Collections.emptyMap();

  private final static int MAX_CLONE_NUMBER = 99;
  /**
   * Re-entry guard for updateTable. Changing the hidden toggle from inside a reload fires its item
   * listener, which would otherwise start a nested reload.
   */
  private boolean updating;
  private TemplateOps ops;

  public TemplatesForm() {
    // Passing conn as a method reference lets TemplateOps obtain the current connection each time
    // it runs a query.
    ops = new TemplateOps(this::conn, InfoLabel.from(messenger));
  }

  @Override
  protected JPanel build() {
    tabs.addTab(getText("tab.order"), createOrderTab());
    tabs.addTab(getText("tab.financialDocument"), createFinancialDocumentTab());
    tabs.addTab(getText("tab.reports"), createReportTab());

    ContractTemplateTab contractTab = new ContractTemplateTab(this::conn);
    tabs.addTab(getText("tab.contracts"), contractTab.build());

    InvoiceTemplateTab invoiceTab = new InvoiceTemplateTab(this::conn);
    tabs.addTab(getText("tab.invoices"), invoiceTab.build());

    // Loads the other tabs lazily, each time they are selected. For example, selecting the reports
    // tab (index 2) reloads reportTable with Report templates. Index 0 is not handled here because
    // the order table is refreshed through updateTable.
    tabs.getModel().addChangeListener(e -> {
      if (tabs.getSelectedIndex() == 1) {
        updateTemplateTable(financialDocumentTable, PrintTemplateType.Financial);
      } else if (tabs.getSelectedIndex() == 2) {
        updateTemplateTable(reportTable, PrintTemplateType.Report);
      } else if (tabs.getSelectedIndex() == 3) {
        contractTab.update();
      } else if (tabs.getSelectedIndex() == 4) {
        invoiceTab.update();
      }
    });

    FormBuilder builder = new FormBuilder("fill:100dlu:grow");

    builder.panel(tabs);
    builder.panel(GLUE, messenger.getLabel(), GLUE, createCloseButton());

    return builder.getPanel();
  }

  private JPanel createOrderTab() {
    // The toolbar for the order tab: editing and publishing on the left, tags and the hidden
    // toggle pushed to the right by GLUE.
    ComponentBar bar = of(changeOrderButton,
        RELATED_GAP,
        conditional(!isStandalone(), publishOrderButton),
        UNRELATED_GAP,
        renameButton,
        UNRELATED_GAP,
        digitalSignatureButton,
        GLUE,
        buttonDict("tags", this::showTags),
        UNRELATED_GAP,
        hiddenTemplatesToggle);

    FormBuilder builder = createTabFormBuilder();
    builder.field(applyBarBorder(bar));
    builder.setRowGap("5px");

    builder.panel(orderTable);
    builder.field(createNameTemplateBar(orderTable));

    return builder.getPanel();
  }

  private JPanel createFinancialDocumentTab() {
    ComponentBar bar = bar(changeFinancialDocumentButton,
        RELATED_GAP,
        conditional(!isStandalone(), publishFinancialDocumentButton));

    FormBuilder builder = createTabFormBuilder();

    builder.field(applyBarBorder(bar));
    builder.setRowGap("5px");

    builder.panel(financialDocumentTable);
    builder.field(createNameTemplateBar(financialDocumentTable));
    return builder.getPanel();
  }

  private JPanel createReportTab() {
    FormBuilder builder = createTabFormBuilder();

    builder.field(applyBarBorder(bar(changeReportButton,
        RELATED_GAP,
        conditional(!isStandalone(), publishReportButton))));
    builder.setRowGap("5px");

    builder.panel(reportTable);
    builder.field(createNameTemplateBar(reportTable));

    return builder.getPanel();
  }

  @Override
  public int getMinWidth() {
    return 700;
  }

  @Override
  public int getMinHeight() {
    return 450;
  }

  /**
   * Order matters: the renderers are installed first, then the default menu is replaced and
   * listeners are attached. updateTable runs last so the first load already has renderers and
   * selection handling in place.
   */
  @Override
  protected void init() {
    initOrderTable();

    JPopupMenu contextMenu = orderTable.getContextMenu();
    // Removes whatever entries the table put in its context menu so that only the items added
    // below appear.
    SwingUtils.clearMenu(contextMenu);

    contextMenu.add(lanbevioItem);
    contextMenu.addSeparator();
    contextMenu.add(openDirItem);
    contextMenu.add(showStandardItem);
    contextMenu.add(sendCustomTemplateItem);
    contextMenu.add(deleteDraftTemplateItem);
    contextMenu.addSeparator();
    contextMenu.add(addTemplateItem);
    contextMenu.add(makeCloneItem);
    contextMenu.add(addSeparatorItem);
    contextMenu.add(useStandardTemplateItem);
    contextMenu.add(removeTemplateItem);
    contextMenu.addSeparator();
    contextMenu.add(hiddenSwitchItem);

    orderTable.onSelect(template -> updateRowActions());
    orderTable.onDoubleClick(this::changeOrder);
    financialDocumentTable.onSelect(template -> updateFinancialRowActions());
    financialDocumentTable.onDoubleClick(this::changeFinancialDocument);
    reportTable.onSelect(template -> updateReportRowActions());
    reportTable.onDoubleClick(this::changeReport);

    Border border = Swing.emptyBorder(3);
    // Adds a 3-pixel empty margin around the existing scroll-pane border, for the financial and
    // report tables only.
    Stream.of(financialDocumentTable, reportTable).forEach(table ->
        table.getScrollPane().setBorder(BorderFactory.createCompoundBorder(border, table.getScrollPane().getBorder()))
    );

    // Stays disabled until updateRowActions sees a selected custom template.
    publishOrderButton.setEnabled(false);

    hiddenTemplatesToggle.setVisible(false);
    hiddenTemplatesToggle.addItemListener(e -> updateTable());

    lanbevioItem.setEnabled(false);
    lanbevioItem.addActionListener(e -> chooseTouroperators());

    // Creates the templates directory under the data dir before the first load. If mkdirs fails,
    // an error is shown and loading goes on.
    checkCustomTemplateDir();

    updateTable();
  }

  /**
   * Publishing is possible only for a selected template whose custom flag is set. With nothing
   * selected the button is disabled.
   */
  public void updateFinancialRowActions() {
    Template selectedItem = financialDocumentTable.getSelectedItem();
    publishFinancialDocumentButton.setEnabled(selectedItem != null && selectedItem.custom);
  }

  public void updateReportRowActions() {
    Template selectedItem = reportTable.getSelectedItem();
    publishReportButton.setEnabled(selectedItem != null && selectedItem.custom);
  }

  /**
   * Recomputes every order-tab control from the current selection. For example, with a separator
   * selected, the rename, clone, change, touroperator and hide/unhide controls are all disabled,
   * while remove still depends only on the standard flag.
   */
  public void updateRowActions() {
    boolean standardAndCustom = false;

    final Template selectedItem = orderTable.getSelectedItem();
    boolean hasSelection = selectedItem != null;
    boolean isSeparator = hasSelection && selectedItem instanceof Template.Separator;

    if (hasSelection) {
      standardAndCustom = selectedItem.standard && selectedItem.custom;
      publishOrderButton.setEnabled(selectedItem.custom);
      removeTemplateItem.setEnabled(!selectedItem.standard);
      hiddenSwitchItem.setAction(selectedItem.hidden ? action("unhide") : action("hideTemplate"));
      hiddenSwitchItem.setEnabled(!isSeparator);
      sendCustomTemplateItem.setEnabled(selectedItem.custom);
      deleteDraftTemplateItem.setEnabled(selectedItem.draft);
      showStandardItem.setEnabled(selectedItem.standard);
    } else {
      publishOrderButton.setEnabled(false);
      hiddenSwitchItem.setAction(action("hideTemplate"));
      hiddenSwitchItem.setEnabled(false);
      removeTemplateItem.setEnabled(false);
      showStandardItem.setEnabled(false);
    }

    lanbevioItem.setEnabled(hasSelection && !isSeparator);
    // A separator is inserted at the selected index, so it cannot go above the first row.
    // Selecting row 0 disables the item.
    addSeparatorItem.setEnabled(hasSelection && !isSeparator && orderTable.getSelectedRow() > 0);
    // Reverting to the standard template makes sense only when the row has both a standard and a
    // custom version.
    useStandardTemplateItem.setEnabled(standardAndCustom);
    openDirItem.setEnabled(hasSelection && selectedItem.custom);
    renameButton.setEnabled(hasSelection && !isSeparator);
    makeCloneItem.setEnabled(hasSelection && !isSeparator);
    changeOrderButton.setEnabled(hasSelection && !isSeparator);
  }

  @Action
  public void showStandardTemplate() {
    if (notSelectedTemplate(orderTable.getSelectedItem(), "message.selectTemplate")) return;

    Template selectedItem = orderTable.getSelectedItem();


    if (selectedItem != null && selectedItem.standard) {
      // Adds a millisecond timestamp so that each viewing writes a new file. For example,
      // "order.odt" at 1234 becomes "order_1234.odt".
      String fileName = FileUtils.getFileNameNoExt(selectedItem.file.path) +
          "_" + System.currentTimeMillis() + "." + FileUtils.getExt(selectedItem.file.path);
      // The standard template is read as a stream, written under temp/templates in the data dir,
      // and then opened with the desktop's default handler through its URI.
      File file = new File(AppParams.dataDir(), "temp/templates/" + fileName);
      try {
        InputStream is = ReportUtils.getStandardTemplateInputStream(selectedItem.getPath());
        Files.createParentDirs(file);
        FileUtils.writeStreamToFile(is, file);

        Desktop.getDesktop().browse(file.toURI());

      } catch (IOException e) {
        Log.write(e);
        showError("error.copyError");
      }
    }
  }

  private void checkCustomTemplateDir() {
    File file = new File(AppParams.dataDir(), "templates");
    if (!file.exists()) {
      boolean dirCreated = file.mkdirs();
      if (!dirCreated) {
        messenger.showError("error.customTemplateDirAbsent");
      }
    }
  }

  @Override
  public void initKeyboardShortcuts() {
    super.initKeyboardShortcuts();
    // Binds F5 to the updateTable action.
    installKeyboardShortcut("F5", "updateTable");
  }

  private void initOrderTable() {
    // Delegates drag-and-drop of template files and row reordering to ops. The callback
    // invalidates the order print item cache after a change.
    ops.installFileDropAndOrdering(PrintTemplateType.Order, orderTable, OrderPrintItems.SELF::invalidate);
    orderTable.setCellRendererHandler(orderTemplateRenderer());
    // Shows the file name. When the touroperator map has an entry for the file's path, the linked
    // names follow in blue after three spaces, joined by ", ".
    orderTable.setRenderer("name", new StyledValueRenderer<Template>() {
      @Override
      public StyledValue getStyledValueFor(Template value) {
        StyledValue.Builder bld = StyledValue.builder();
        bld.append(value.file.name);
        if (touroperators.containsKey(value.file.path)) {
          bld.append("   ");
          bld.append(Joiner.on(", ").join(touroperators.get(value.file.path)), Colors.RICH_BLUE);
        }
        return bld.build();
      }
    });
    // When digital signature is on, shows a coloured marker and the document title template. For
    // the selected row, it uses the live value from nameTemplateRenderer when one is present, and
    // otherwise the stored name template. The second marker appears only when that name template
    // is non-empty and the signature is on.
    orderTable.setRenderer("name_template", new StyledValueRenderer<Template>() {
      @Override
      public StyledValue getStyledValueFor(Template value) {
        StyledValue.Builder bld = StyledValue.builder();
        if (value.useDigitalSignature) {
          bld.append("ЭП", Colors.MILD_BLUE, true);
          bld.append(" ");
          bld.append(value.docTitleTemplate);
        }

        final String nameTemplate = value == orderTable.getSelectedItem() ?
            orderTable.nameTemplateRenderer.get().orElse(value.nameTemplate) :
            value.nameTemplate;

        if (!nameTemplate.isEmpty() && value.useDigitalSignature) {
          bld.append("  ");
          bld.append("Файл", Colors.MILD_BLUE, true);
          bld.append(" ");
        }

        bld.append(nameTemplate);
        return bld.build();
      }
    });
  }

  private CellRendererHandler<Template> orderTemplateRenderer() {
    return (component, value, row, column, isSelected) -> component.setForeground(getRowForeground(value, column));
  }

  /**
   * Later checks override earlier ones. A custom draft is always blue, whatever the column. A
   * custom, non-draft template with a null lastUpdate is red in column 0 and pale red in column 1.
   * For example, a hidden, non-custom row is dark gray in columns 0 and 1 and plain gray in column
   * 2.
   */
  private Color getRowForeground(Template value, int column) {
    Color result = orderTable.getForeground();
    if (value.hidden) {
      result = Colors.GRAY_DARKER;
    }
    if (column == 2) {
      result = Colors.GRAY;
    }
    if (value.custom) {
      if (value.draft) {
        result = Colors.RICH_BLUE;
      } else if (value.lastUpdate == null) {
        if (column == 0) {
          result = Colors.RED;
        } else if (column == 1) {
          result = Colors.PALE_RED_DARKER;
        }
      }
    }
    return result;
  }

  private boolean isStandalone() {
    // Standalone here means the core runs in local mode. Publishing is unavailable in that mode.
    return AppCore.local();
  }

  @Action
  public void updateTable() {
    if (updating) return;

    updating = true;
    // The table is cleared before querying, so it stays empty if loading fails with an
    // SQLException.
    orderTable.clear();
    try {
      boolean hidden = hiddenTemplatesToggle.isSelected();
      List<Template> templates = ops.getTemplates(PrintTemplateType.Order, false);
      // Drops templates that are obsolete and unused. It keeps only hidden ones while the toggle
      // is on, and only visible ones while it is off.
      List<Template> displayedTemplates = templates.stream()
          .filter(t -> !t.obsoletedNotUsed() && modeMatches(t, hidden))
          .collect(Collectors.toList());

      touroperators = OrderTemplateDao.loadTemplateTouroperators(conn());

      orderTable.addRows(displayedTemplates);
      // Counts hidden templates among all loaded ones, not just the displayed ones, so the toggle
      // label shows the total even in the visible view.
      updateHiddenToggle(templates.stream().filter(t -> t.hidden).count());

      // Looks up the remembered row by path in the freshly loaded rows. If there is none, or the
      // path is no longer shown, the first row is selected.
      Template row = rowToSelect
          .map(t -> findRow(t.file.path))
          .orElse(null);

      if (row == null) {
        orderTable.selectFirstRow();
      } else {
        orderTable.selectRow(row);
      }

      updateRowActions();

    } catch (SQLException e) {
      Log.write(e);
      Messenger.message("Ошибка загрузки информации о шаблонах",
          e.getMessage(),
          "",
          this);
    } finally {
      // Cleared in finally so that a failed load does not block later reloads.
      updating = false;
    }
  }

  /**
   * Unlike updateTable, this applies no hidden or obsolete filtering and keeps no previous
   * selection; it always selects the first row.
   */
  private void updateTemplateTable(TemplateTable table, PrintTemplateType type) {
    try {
      table.clear();
      table.addRows(ops.getTemplates(type, false));
      table.selectFirstRow();
    } catch (SQLException e) {
      Log.write(e);
      Messenger.message("Ошибка загрузки информации о шаблонах",
          e.getMessage(),
          "",
          this);
    }
  }

  /**
   * When the count drops to zero, the toggle is deselected and hidden. Its item listener then
   * calls updateTable, which returns at once if a reload is already in progress.
   */
  private void updateHiddenToggle(long count) {
    hiddenTemplatesToggle.setVisible(count > 0);
    hiddenTemplatesToggle.setText(getText("label.hidden", count));
    if (count == 0) {
      hiddenTemplatesToggle.setSelected(false);
    }
  }

  /**
   * Linear scan over the order table's rows. Returns the first row whose path equals fullPath, or
   * null.
   */
  private Template findRow(String fullPath) {
    Template result = null;
    for (Template row : orderTable) {
      if (row.file.path.equals(fullPath)) {
        result = row;
        break;
      }
    }
    return result;
  }

  private boolean modeMatches(Template template, boolean hidden) {
    // True exactly when the template's hidden flag equals the requested mode.
    return (template.hidden && hidden) || (!template.hidden && !hidden);
  }

  @Action
  public void publishFinancialDocument() {
    publish(financialDocumentTable);
  }

  @Action
  public void publishReport() {
    publish(reportTable);
  }

  @Action
  public void publishOrder() {
    if (isStandalone()) return;
    publish(orderTable);
  }

  /**
   * Requires a selection, and is blocked with a message in the free edition unless the camp
   * feature is on. The custom file must exist under the data dir. When ops.publish returns null
   * the row is left unchanged. SQL errors are only logged, and the cursor is always restored.
   */
  private void publish(TemplateTable table) {
    Template selectedItem = table.getSelectedItem();
    if (notSelectedTemplate(selectedItem, "message.selectTemplateForPublication")) return;

    if (AppCore.isFree() && !AppCore.featuresCamp()) {
      Dialogs.message(base.Dict.$("message.templatePublishing"), getComponent());
      return;
    }

    String customTemplatePath = ReportUtils.getCustomTemplatePath(selectedItem.file.path);
    try {
      showWaitCursor();
      if (new File(AppParams.dataDir(), customTemplatePath).exists()) {
        Template newTemplate = ops.publish(selectedItem);
        if (newTemplate != null) {
          table.replaceRow(selectedItem, newTemplate);
          fireTemplateChanged();
          showMessage("message.published");
        }

      } else {
        messenger.showErrorText(getText("error.customTemplateNotFound", customTemplatePath));
      }
    } catch (SQLException e) {
      Log.write(e);
    } finally {
      showDefaultCursor();
    }
  }

  /**
   * Invalidates the local order print cache first, then lets ops announce the change.
   */
  private void fireTemplateChanged() throws SQLException {
    OrderPrintItems.SELF.invalidate();
    ops.fireTemplateChanged();
  }

  /**
   * Shows the given message and returns true when nothing is selected, so callers can return at
   * once.
   */
  private boolean notSelectedTemplate(Template selectedItem, String messageKey) {
    boolean result = false;
    if (selectedItem == null) {
      messenger.showMessage(messageKey);
      result = true;
    }
    return result;
  }

  @Action
  public void openDir() {
    Template template = orderTable.getSelectedItem();

    if (notSelectedTemplate(template, "message.selectTemplate")) return;

    showWaitCursor();
    try {
      ops.openDirWithTemplate(template);
    } finally {
      updateRowActions();
      showDefaultCursor();
    }
  }

  /**
   * After the editor is opened, the template's use_standard column is set to false. The controls
   * are refreshed even if editing throws.
   */
  private void changeOrder() {
    Template template = orderTable.getSelectedItem();

    if (notSelectedTemplate(template, "message.selectTemplateForEditing")) return;

    showWaitCursor();

    try {
      ops.edit(template, orderTable);
      useNonStandard(template);
    } finally {
      updateRowActions();
      showDefaultCursor();
    }
  }

  /**
   * Unlike changeOrder, this shows no wait cursor and leaves the use_standard column untouched.
   */
  public void changeFinancialDocument() {
    Template selectedItem = financialDocumentTable.getSelectedItem();
    if (notSelectedTemplate(selectedItem, "message.selectTemplateForEditing")) return;

    ops.edit(selectedItem, financialDocumentTable);
    updateFinancialRowActions();
  }

  public void changeReport() {
    Template selectedItem = reportTable.getSelectedItem();
    if (notSelectedTemplate(selectedItem, "message.selectTemplateForEditing")) return;

    ops.edit(selectedItem, reportTable);
    updateReportRowActions();
  }

  /**
   * Failures are only logged, so the edit that came before it is not undone.
   */
  private void useNonStandard(Template template) {
    try {
      SqlUpdate update = new SqlUpdate("templates", conn());
      update.set("use_standard", false);
      update.condition("filename", template.file.path);
      update.update();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  /**
   * The custom file is first moved to the backup path from ops. If the move fails, a message is
   * shown and nothing else changes. On success, the database row is switched to use_standard, and
   * the table row is replaced by one rebuilt from the same file, standard and hidden values, with
   * the other fields reset.
   */
  @Action
  public void useStandard() {
    Template selectedItem = orderTable.getSelectedItem();
    if (notSelectedTemplate(selectedItem, "message.selectTemplateThatMustBeStandard")) return;

    showWaitCursor();

    String standardTemplatePath = selectedItem.file.path;
    File customTemplateFile = new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(standardTemplatePath));
    boolean processed = true;
    File backupFile = ops.getBackupFile(customTemplateFile);
    if (customTemplateFile.exists()) {
      try {
        Files.move(customTemplateFile, backupFile);
      } catch (IOException e) {
        Messenger.message(getText("message.cantBackup"), this);
        processed = false;
      }
    }

    if (processed) {
      try {
        setUseStandard(standardTemplatePath);
        Template updated = new Template(
            0,
            selectedItem.file,
            selectedItem.standard,
            false,
            selectedItem.hidden,
            null,
            null,
            "",
            "",
            false
        );
        orderTable.replaceRow(selectedItem, updated);
        updateRowActions();

      } catch (SQLException e) {
        Log.write(e);
        Messenger.error(e, this);
      }
    }

    // Restores the cursor on every path through the method, including a failed backup or a failed
    // update.
    showDefaultCursor();
  }

  /**
   * Marks the row whose filename equals the given path as using the standard template.
   */
  private void setUseStandard(String standardTemplatePath) throws SQLException {
    SqlUpdate update = new SqlUpdate("templates", conn());
    update.set("use_standard", true);
    update.condition("filename", standardTemplatePath);
    update.update();
  }

  @Action
  public void makeClone() {
    final Template selected = orderTable.getSelectedItem();

    if (notSelectedTemplate(selected, "message.selectTemplate")) return;

    // Asks ops for a free clone version, starting the search at 2. Anything above 99 is rejected
    // before the name dialog opens.
    int version = ops.findCloneVersion(selected.file.path, 2);

    if (version > MAX_CLONE_NUMBER) {
      showMessageWithParams("message.maxCloneNumberReached", MAX_CLONE_NUMBER);
      return;
    }

    final String templateName = selected.file.name;
    final String initialCloneName = ops.getCloneName(templateName, version);

    // The clone is made only when the user confirms a name in the dialog. The proposed name is
    // derived from the template name and the version.
    Dialogs.inputString(getText("hint.inputTemplateName"), initialCloneName, orderTable, s ->
        makeCloneWithName(selected, s, version));
  }

  /**
   * A null or empty name cancels. For a positive version, the draft file is copied when present,
   * and otherwise the custom file. For version 2 with neither present, the standard template is
   * streamed instead. The row is inserted only once the target file exists. For a version of 0 or
   * less, no file is copied and the clone is inserted and opened for editing directly.
   */
  private void makeCloneWithName(Template selected, String cloneName, int version) {
    if (selected == null || cloneName == null || "".equals(cloneName)) return;

    try {
      Template clone = selected.createClone(cloneName, version);

      if (version > 0) {
        File sourceFile = new File(AppParams.dataDir(), selected.getDraftPath());
        if (!sourceFile.exists()) {
          sourceFile = new File(AppParams.dataDir(), selected.getCustomPath());
        }
        boolean copyStandardTemplate = version == 2 && !sourceFile.exists(); // если это первое клонирование и есть стандартный шаблон
        if (copyStandardTemplate || sourceFile.exists()) {
          File targetFile = new File(AppParams.dataDir(), clone.getCustomPath());
          Files.createParentDirs(targetFile);

          if (copyStandardTemplate) {
            FileUtils.writeStreamToFile(ReportUtils.getStandardTemplateInputStream(sourceFile.getPath()), targetFile);
          } else {
            Files.copy(sourceFile, targetFile);
          }

          // Inserting into the database only after the copy succeeded keeps a row from pointing at
          // a missing custom file.
          if (targetFile.exists()) {
            ops.insert(clone);
            orderTable.addRow(clone);
            orderTable.selectRow(clone);
            ops.openFile(clone, orderTable);
            OrderPrintItems.SELF.invalidate();
          }
        }

      } else {
        ops.insert(clone);
        ops.edit(clone, orderTable);
        OrderPrintItems.SELF.invalidate();
      }
    } catch (IOException e) {
      Log.write(e);
      Messenger.showError("error.copyError", this);

    } catch (SQLException e) {
      Log.write(e);
      Messenger.showError("error.save", this);
    }
  }

  @Action
  public void removeTemplate() {
    Template selected = orderTable.getSelectedItem();

    if (notSelectedTemplate(selected, "message.selectTemplate")) return;

    // The cache is invalidated only when ops reports that the template was actually removed.
    boolean removed = ops.removeTemplate(selected, orderTable);
    if (removed) {
      OrderPrintItems.SELF.invalidate();
    }
  }

  @Action
  public void rename() {
    Template template = orderTable.getSelectedItem();
    if (notSelectedTemplate(template, "message.selectTemplate")) return;
    ops.rename(template, orderTable, OrderPrintItems.SELF::invalidate);
  }

  /**
   * When unhiding the only row in the hidden view, deselecting the toggle triggers its listener,
   * which reloads the visible list, so the explicit reload is skipped. Otherwise the table is
   * reloaded directly.
   */
  private void setHidden(boolean hidden) {
    Template selected = orderTable.getSelectedItem();
    if (selected == null) return;
    boolean last = !hidden && orderTable.getRowCount() == 1;

    Template updated = selected.updateHidden(hidden);
    try {
      ops.save(updated);
      if (hidden) {
        // When hiding, remembers the row above so that the selection stays near the same place
        // after the reload. Row 0 leaves the previous preference in place.
        int row = orderTable.getRowNumber(selected);
        if (row > 0) {
          rowToSelect = Optional.of(orderTable.getRow(row - 1));
        }
      }

      if (last) {
        hiddenTemplatesToggle.setSelected(false);
      } else {
        updateTable();
      }

      fireTemplateChanged();

    } catch (SQLException e) {
      Log.write(e);
      showError("error.save");
    }
  }

  @Action
  public void hideTemplate() {
    setHidden(true);
  }

  @Action
  public void unhide() {
    setHidden(false);
  }

  @Action
  public void deleteDraftTemplate() {
    final Template row = orderTable.getSelectedItem();

    if (notSelectedTemplate(row, "message.selectTemplate")) return;

    try {
      showWaitCursor();

      // Does nothing if no draft file exists. If the file cannot be deleted, a message dialog is
      // shown and the row is left unchanged.
      File draftFile = row.draftFile();
      if (draftFile.exists()) {
        if (draftFile.delete()) {
          // Copies every field of the row and passes false as the last constructor flag.
          // updateRowActions in finally then reads the replaced row to enable or disable the draft
          // item.
          Template updated = new Template(row.id,
              row.file,
              row.standard,
              row.custom,
              row.hidden,
              row.lastUpdate,
              row.publishedOn,
              row.nameTemplate,
              row.docTitleTemplate, row.useDigitalSignature,
              false);

          orderTable.replaceRow(row, updated);

        } else {
          Dialogs.message("Перед публикацией закройте отредактированный файл шаблона", null);
        }
      }
    } finally {
      updateRowActions();
      showDefaultCursor();
    }
  }

  @Action
  public void sendCustomTemplate() {
    Template selected = orderTable.getSelectedItem();
    if (notSelectedTemplate(selected, "message.selectTemplate")) return;

    showWaitCursor();

    try {
      // Only custom templates are sent. The draft file is preferred over the published custom file
      // when it exists.
      if (selected.custom) {
        File draft = new File(AppParams.dataDir(), selected.getDraftPath());
        File file = draft.exists() ?
            draft :
            new File(AppParams.dataDir(), selected.getCustomPath());
        Mail.send("Шаблон " + selected.file.path, "support@templates.example", file);
      }
    } finally {
      updateRowActions();
      showDefaultCursor();
    }
  }

  @Action
  public void addSeparator() {
    // The new separator has id 0 and takes the selected index, so it appears above the current
    // selection. The whole row order is then persisted, and SQL errors are only logged.
    Template.Separator separator = new Template.Separator(0, PrintTemplateType.Order);
    orderTable.insertRow(separator, orderTable.getSelectedRow());
    ArrayList<Template> templates = Lists.newArrayList(orderTable.getRows());
    try {
      ops.reorder(templates);
      fireTemplateChanged();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  @Action
  public void addOrderTemplateFile() {
    // Adds a template file to the order list through ops, which receives the cache-invalidation
    // callback.
    ops.addTemplate(PrintTemplateType.Order, orderTable, OrderPrintItems.SELF::invalidate);
  }

  private void showTags() {
    showWaitCursor();
    try {
      FormManager.open("template_tags");
    } finally {
      showDefaultCursor();
    }
  }

  /**
   * Blocked in the free edition. It passes the selected template and its current touroperator list
   * (empty if it has none) to the touroperator form. The result comes back through
   * openedFormClosed.
   */
  private void chooseTouroperators() {
    if (AppCore.isFree()) {
      showPaidOnlyMessage();
      return;
    }
    Template selectedTemplate = orderTable.getSelectedItem();
    FormContext context = new FormContext(this);
    context.setParam("template", selectedTemplate);
    context.setParam("selected-touroperators", touroperators.getOrDefault(selectedTemplate.file.path, Collections.emptyList()));
    FormManager.open("template_touroperators", context);
  }

  @Override
  public void openedFormClosed(FormClosedEvent event) {
    // Reacts only to the touroperator form. The save runs through execute, and only on success are
    // the local map and table updated, so the name renderer shows the new list.
    switch (event.getObjectName()) {
      case "template_touroperators":
        final Template lanbevioTemplate = (Template)event.getContext().getParam("template");
        final List<Template.Lanbevio> selectedTouroperators = (List<Template.Lanbevio>)event.getContext().getParam("selected-touroperators");
        execute(() -> ops.saveTemplateTouroperators(lanbevioTemplate, selectedTouroperators, conn())).onSuccess(v ->  {
          touroperators.put(lanbevioTemplate.file.path, selectedTouroperators);
          Swing.repaint(orderTable);
          OrderPrintItems.SELF.invalidate();
        });
    }
  }

  /**
   * Implementation of TemplateSettings, passed straight to ops.
   */
  @Override
  public void saveTemplate(Template template) throws SQLException {
    ops.save(template);
  }

  private void setDigitalSignature() {
    Template selectedItem = orderTable.getSelectedItem();
    if (notSelectedTemplate(selectedItem, "message.selectTemplate")) return;

    // Opens the digital signature settings for the selected template, handing over the table and
    // ops.
    DigitalSignatureTemplate.showSettingsForm(selectedItem, orderTable, ops);
  }

}
