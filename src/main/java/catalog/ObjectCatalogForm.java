/*
 * Shows the entities of one object type in a table and lets the user add, edit, select, reorder,
 * find usages of and merge duplicates among them; subclasses supply the metadata, the columns and
 * optional hooks. createForm runs a fixed sequence: the filter manager, the table (selection mode,
 * columns, value adapter, context menu), the filters under an update lock, the layout, and then
 * the first load. Every load goes through update, which stamps a query id, fetches rows on a
 * background worker and fills the table only if no newer update was started meanwhile. In
 * selection mode, select or closeWithSelected stores the chosen rows in the context, closes the
 * form and fires a FormClosedEvent.
 */
package catalog;

import bl.BL;

import catalog.model.FilterValues;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.dict.Dict;
import common.base.model.Entity;
import common.base.model.FieldMeta;
import common.base.model.ObjectMeta;
import common.base.util.StringUtils;
import common.db.Conn;
import common.db.Criteria;
import common.db.ObjectDao;
import common.db.OrderBy;
import common.db.model.DbMetaProvider;
import common.db.model.DbObjectMeta;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.MyButton;
import common.swing.component.field.SearchField;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.component.table.MyTable;
import common.swing.component.table.OrderingTableDropListener;
import common.swing.component.table.TableUtils;
import common.swing.component.table.model.TableMetaColumn;
import common.swing.component.table.renderer.StyledRendererHandler;
import common.swing.component.table.renderer.StyledValueRenderer;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.form.NewFormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.ResultListener;
import common.swing.util.Swing;

import core.AppCore;
import core.dependency.DependencyFinder;
import core.dependency.ReferenceHolder;
import core.forms.Form;
import core.forms.ObjectCatalogContext;
import core.forms.ObjectFormContext;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;
import forms.FormParent;

import java.awt.Component;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;

import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

/**
 * T is the row entity and M its metadata type; the same M drives dbMeta, dao, the columns and the
 * default ordering.
 */
public abstract class ObjectCatalogForm<T extends Entity, M extends ObjectMeta<?>> extends Form implements FormParent {

  private final DbMetaProvider dbMetaProvider;

  protected MyTable<T> table = MyTable.create();
  /**
   * Replaced from the form context in initSelectionMode; until then the form behaves as
   * non-selecting.
   */
  protected SelectionMode selectionMode = SelectionMode.None;
  /**
   * Read by the drop listener on every drop, so drops made after switching back to selection mode
   * are ignored even if the listener is still attached.
   */
  private boolean orderingMode;
  /**
   * Its text shows the mode the user can switch to, and setOrderingMode swaps it on each toggle.
   */
  private JMenuItem switchOrderingModeItem = Swing.menuItem(Dict.getBase().get("orderingMode"), this::switchOrderingMode);
  /**
   * Stamp of the newest update call; a worker whose own stamp differs throws its result away.
   */
  private long lastQueryId;
  /**
   * While true, every update call returns at once; it is only set through withLockedUpdate.
   */
  private boolean lockUpdate;
  /**
   * Created in createForm, so filterValues must not be called before then.
   */
  private CatalogFilterValuesManager filterValuesManager;

  /**
   * Reassigned by the select methods so that the fired close event carries the selected rows.
   */
  protected ObjectCatalogContext formContext;

  public ObjectCatalogForm(DbMetaProvider dbMetaProvider, ObjectCatalogContext formContext) {
    this.dbMetaProvider = dbMetaProvider;
    this.formContext = formContext;
  }

  protected abstract M meta();

  protected DbObjectMeta<M> dbMeta() {
    return dbMetaProvider.getDbMeta(meta());
  }

  protected abstract TableMetaColumn<T>[] columns();

  /**
   * Pluralises the object name into a dictionary key, e.g. "Category" ends in 'y', so the suffix
   * is "-ies", the loop drops the trailing "y" and the result is "categories"; "Box" gives
   * "boxes". The check is case-sensitive, so a trailing uppercase 'S' just gets "s".
   */
  protected String formTitleDictKey() {
    String objectName = meta().getName();
    String suffix;
    char lastChar = objectName.charAt(objectName.length() - 1);
    switch (lastChar) {
      case 's':
      case 'x':
      case 'h':
      case 'c':
        suffix = "es";
        break;
      case 'y':
        suffix = "-ies";
        break;
      default:
        suffix = "s";
    }
    // Each leading dash removes one trailing character from the name before the rest of the suffix
    // is appended.
    while (suffix.startsWith("-")) {
      objectName = objectName.substring(0, objectName.length() - 1);
      suffix = suffix.substring(1);
    }
    return StringUtils.uncapitalize(objectName) + suffix;
  }

  /**
   * Adds one table column per column meta, titled from the dictionary; a width of 0 keeps the
   * table's default width, and a present styled handler replaces the cell renderer.
   */
  protected void createTable() {
    for (TableMetaColumn columnMeta : columns()) {
      MyTable columnTable = table.column(columnMeta.name(), columnMeta.type(meta()), dictValue(columnMeta.titleKey()));
      if (columnMeta.width() != 0) {
        columnTable.width(columnMeta.width());
      }
      if (columnMeta.styledValueRenderer().isPresent()){
        StyledValueRenderer renderer = StyledValueRenderer.create(((StyledRendererHandler) columnMeta.styledValueRenderer().get())::getStyledCellValue);
        columnTable.setRenderer(columnMeta.name(), renderer);
      }
    }
  }

  protected void initTable() {
  }

  /**
   * Builds the name lookups once, so each cell only does two map reads; enum cell values are then
   * turned into dictionary text.
   */
  protected ColumnValueAdapter<T> getColumnValueAdapter() {
    Map<String, TableMetaColumn> columnsByName = Maps.newHashMap();
    Map<String, FieldMeta> fieldsByName = Maps.newHashMap();
    for (TableMetaColumn c : columns()) {
      columnsByName.put(c.name(), c);
      fieldsByName.put(c.name(), c.field(meta()));
    }
    return (e, columnName) -> {
      TableMetaColumn columnMeta = columnsByName.get(columnName);
      return convertEnumValue(columnMeta.getValue(fieldsByName.get(columnName), e));
    };
  }

  protected Object convertEnumValue(Object value) {
    if (value instanceof Enum) {
      return convertEnumValue((Enum) value, this::dictValue);
    }
    return value;
  }

  /**
   * Only enums whose toString equals name() are translated: for a constant Active of enum Status
   * it tries "Status.active", then "active", and keeps "Active" if both lookups return empty text.
   */
  public static String convertEnumValue(Enum value, Function<String, String> dictProvider) {
    String text = value.toString();
    if (value.toString().equals(value.name())) {
      String key = StringUtils.uncapitalize(value.name());
      String dictKey = value.getClass().getSimpleName() + "." + key;
      String translated = dictProvider.apply(dictKey);
      if (translated.isEmpty()) {
        translated = dictProvider.apply(key);
      }
      if (!translated.isEmpty()) {
        text = translated;
      }
    }
    return text;
  }

  protected ObjectDao<M, T> dao() {
    return ObjectDao.of(meta(), dbMetaProvider);
  }

  @Override
  public int getMinWidth() {
    return 500;
  }

  @Override
  public int getMinHeight() {
    return 400;
  }

  @Override
  protected JComponent build() {
    return form().getPanel();
  }

  @Override
  protected NewFormBuilder form() {
    // A single growing column stacks the top bar, the table and the bottom bar.
    NewFormBuilder f = new NewFormBuilder("fill:100dlu:grow");
    f.panel(topPanel());
    f.panel(table);
    f.panel(bottomPanel());
    return f;
  }

  @Override
  protected String getFormTitle() {
    return dictValue(formTitleDictKey());
  }

  protected Component topPanel() {
    return ComponentBar.of(addButton(), editButton(),
        FormBuilder.UNRELATED_GAP, FormBuilder.GLUE,
        updateButton());
  }

  /**
   * The select hint, the gap and the select button are shown only in selection mode; the messenger
   * label sits centred between glue.
   */
  protected ComponentBar bottomPanel() {
    return ComponentBar.of(FormBuilder.GLUE,
        messenger.getLabel(), FormBuilder.GLUE,
        FormBuilder.conditional(isSelectionMode(), messenger.getLabel("select")), FormBuilder.conditional(isSelectionMode(), FormBuilder.UNRELATED_GAP),
        FormBuilder.conditional(isSelectionMode(), button(Dict.$("select"), this::select)), createCloseButton());
  }

  protected boolean isSelectionMode() {
    return selectionMode != SelectionMode.None;
  }

  @Override
  public void createForm() {
    // Made before initFilters, which may read the saved values through filterValues.
    filterValuesManager = new CatalogFilterValuesManager(getObjectName(), defaultFilterValues(), this::conn);
    beforeInit();
    initCatalogTable();
    // Filter setup often sets fields whose listeners call update; the lock stops those queries,
    // and the first real load happens in initAfterBuild.
    withLockedUpdate(this::initFilters);
    init();
    buildForm();
    initAfterBuild();
    applyAccessRules();
    formCreated = true;
  }

  // Runs the handler with updates suppressed, restoring the previous lock state afterwards
  protected void withLockedUpdate(Runnable handler) {
    boolean wasLocked = lockUpdate;
    lockUpdate = true;
    try {
      handler.run();
    } finally {
      // Only an outer call clears the flag, so nested locked sections keep updates blocked until
      // the outermost one ends.
      if (!wasLocked) {
        lockUpdate = false;
      }
    }
  }

  protected void initFilters() {
  }

  protected FilterValues defaultFilterValues() {
    return FilterValues.EMPTY;
  }

  protected FilterValues filterValues() {
    return filterValuesManager.values();
  }

  protected FilterValues gatherFilterValues() {
    return FilterValues.EMPTY;
  }

  private void initCatalogTable() {
    // Must come first: it sets multi-select, which decides below whether the first column's header
    // gets the grey renderer.
    initSelectionMode();
    createTable();
    initTable();
    // Set after createTable so the adapter's lookups cover every column that was just added.
    table.setColumnValueAdapter(getColumnValueAdapter());
    table.updateStructure();
    if (table.isMultiSelectEnabled()) {
      TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
      // Wraps the default header renderer to grey out column 0, whose header displayRowCount uses
      // for the row count.
      TableCellRenderer renderer = (jTable, value, isSelected, hasFocus, row, column) -> {
        Component component = defaultRenderer.getTableCellRendererComponent(jTable, value, isSelected, hasFocus, row, column);
        component.setForeground(Colors.GRAY);
        return component;
      };
      table.getColumnModel().getColumn(0).setHeaderRenderer(renderer);
    }
    tableReady();
    attachContextMenu();
  }

  protected void tableReady() {
  }

  protected void beforeInit() {
  }

  @Override
  protected void initAfterBuild() {
    // The "position-on" id picks the row to select after the first load; a value of 0 or less
    // falls back to the first or last row.
    update(true, formContext.getIntParam("position-on"));
  }

  @Override
  public void initKeyboardShortcuts() {
    installKeyboardShortcut("shift ESCAPE", this::close);
    installKeyboardShortcut("F5", this::update);
    installKeyboardShortcut("INSERT", this::add);
    installKeyboardShortcut("command I", this::add);
    if (isSelectionMode()) {
      installKeyboardShortcut("control ENTER", this::select);
    }
  }

  public void update() {
    update(true);
  }

  public void updateNoFocusTransfer() {
    update(false);
  }

  public void update(boolean transferFocus) {
    update(transferFocus, table.getSelectedId());
  }

  /**
   * Sorts by all key fields in their declared order, or by the first field when the object has no
   * key fields.
   */
  protected OrderBy ordering() {
    List<FieldMeta> keyFields = meta().keyFields();
    if (!keyFields.isEmpty()) {
      OrderBy.Builder b = OrderBy.builder(meta());
      keyFields.forEach(b::add);
      return b.build();
    }
    return OrderBy.field(meta().fields()[0], meta());
  }

  protected boolean selectLastRowByDefault() {
    return false;
  }

  /**
   * Reads the connection and filters on the calling thread, loads in the background, and in
   * successfully post-processes, refills, selects, shows the count, notifies subclasses and maybe
   * saves filters.
   */
  public void update(boolean transferFocus, int rowWithIdToSelect) {
    if (lockUpdate) {
      return;
    }
    Conn conn = conn();
    if (conn == null) {
      return;
    }
    // E.g. pressing F5 twice starts two workers; when the slower first one finishes, its stamp no
    // longer equals lastQueryId, so its rows are dropped.
    long queryId = lastQueryId = System.nanoTime();
    Criteria filters = filters();
    new MySwingWorker<List<T>>() {

      @Override
      protected List<T> doInBackground() throws Exception {
        return load(filters, conn);
      }

      @Override
      protected void successfully(List<T> data) {
        if (queryId != lastQueryId) {
          return;
        }
        Optional<Function<List<T>, List<T>>> postLoadProcessor = postLoadProcessor();
        if (postLoadProcessor.isPresent()) {
          data = postLoadProcessor.get().apply(data);
        }
        table.clear();
        table.addRows(data);
        // Ids are treated as positive, so 0 means "no row requested" and the default first or last
        // row is selected.
        if (rowWithIdToSelect > 0) {
          table.selectRowWithId(rowWithIdToSelect);
        } else {
          if (selectLastRowByDefault()) {
            table.selectLastRow();
          } else {
            table.selectFirstRow();
          }
        }
        displayRowCount(data.size());
        if (transferFocus) {
          table.requestFocus();
        }
        dataLoaded(data);
        // Filter values are stored only for focus-transferring updates, so search-field refreshes
        // through updateNoFocusTransfer are not stored.
        if (transferFocus) {
          filterValuesManager.save(gatherFilterValues());
        }
      }

      @Override
      protected void failed(Exception e) {
        table.clear();
        Log.write(e);
        Messenger.error(e.getMessage(), ObjectCatalogForm.this);
      }
    }.execute();
  }

  /**
   * The count replaces the first column's header text; an empty table shows a blank header instead
   * of 0.
   */
  private void displayRowCount(int rowCount) {
    if (table.isMultiSelectEnabled()) {
      table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(rowCount > 0 ? rowCount : "");
    }
  }

  protected List<T> load(Criteria filters, Conn conn) throws SQLException {
    return dao().loadAll(filters, ordering(), conn);
  }

  protected void dataLoaded(List<T> items) {
  }

  protected Criteria filters() {
    return Criteria.all();
  }

  protected Optional<Function<List<T>, List<T>>> postLoadProcessor() {
    return Optional.empty();
  }

  protected boolean usesBaseModel() {
    return false;
  }

  protected void add() {
    FormManager.openNewObjectForm(meta(), this, this::handleAddContext);
  }

  protected ObjectFormContext handleAddContext(ObjectFormContext context) {
    return context;
  }

  protected void edit() {
    table.selected().ifPresent(e -> FormManager.openObjectForm(e, this));
  }

  protected JButton addButton() {
    JButton button = button(Dict.$("add"), this::add);
    button.setEnabled(AppCore.accessControl().canAdd(getObjectName()));
    return button;
  }

  protected MyButton addIconButton() {
    MyButton button = button(icons().add(), Dict.$("add"), this::add);
    button.setEnabled(AppCore.accessControl().canAdd(getObjectName()));
    return button;
  }

  protected JButton editButton() {
    return CatalogTable.fixEditButton(Swing.button(Dict.$("edit"), this::edit));
  }

  protected MyButton editIconButton() {
    return button(icons().edit(), Dict.$("edit"), this::edit);
  }

  protected JButton updateButton() {
    return button(Dict.$("update"), () -> update(true));
  }

  /**
   * Single mode uses whole-row selection where double-click or ENTER selects; None and Multi use
   * cell selection with the multi-select column, where double-click or ENTER opens the editor.
   */
  protected void initSelectionMode() {
    selectionMode = formContext.getSelectionMode();
    table.setMultiSelectEnabled(selectionMode != SelectionMode.Single);
    table.setCellSelectionEnabled(selectionMode != SelectionMode.Single);
    table.setRowSelectionAllowed(selectionMode == SelectionMode.Single);
    if (selectionMode == SelectionMode.Single) {
      table.onDoubleClick(this::select);
      table.installKeyStrokeHandler(KeyStroke.getKeyStroke("ENTER"), this::select);
    } else {
      table.onDoubleClick(this::edit);
      table.installKeyStrokeHandler(KeyStroke.getKeyStroke("ENTER"), this::edit);
      table.enableSelectIndication();
    }
  }

  protected void select() {
    // Multi mode fires the event with id 0, because several rows were chosen; the other modes fire
    // the selected row's id.
    if (selectionMode == SelectionMode.Multi) {
      Collection<T> selected = table.getMultiSelected();
      if (selected.size() > 0) {
        formContext = formContext.withSelected(ImmutableList.copyOf(selected));
        close();
        fireCatalogFormClosed(0);
      } else {
        showMessageText(Dict.$("msg.selectRows"), "select");
      }
    } else {
      T selected = table.getSelectedItem();
      if (selected != null) {
        formContext = formContext.withSelected(Collections.singletonList(selected));
        close();
        fireCatalogFormClosed(selected.getId());
      } else {
        showMessageText(Dict.$("msg.selectRow"), "select");
      }
    }
  }

  /**
   * The event id is the row's id only when exactly one item is passed; otherwise 0.
   */
  protected void closeWithSelected(List<T> items) {
    formContext = formContext.withSelected(items);
    close();
    fireCatalogFormClosed(items.size() == 1 ? items.get(0).getId() : 0);
  }

  protected void fireCatalogFormClosed(int id) {
    FormManager.self().fireFormClosed(
        new FormClosedEvent(getObjectName(), FormMode.CATALOG, id, null, formContext));
  }

  public void switchOrderingMode() {
    orderingMode = !orderingMode;
    setOrderingMode(orderingMode);
  }

  /**
   * Multi-select is turned off during ordering so that a drag moves whole rows.
   */
  private void setOrderingMode(boolean orderingMode) {
    if (orderingMode) {
      table.setMultiSelectEnabled(false);
      installOrdering();
      switchOrderingModeItem.setText(Dict.getBase().get("selectionMode"));
    } else {
      table.setMultiSelectEnabled(true);
      uninstallOrdering();
      switchOrderingModeItem.setText(Dict.getBase().get("orderingMode"));
    }
  }

  private void installOrdering() {
    // Moves the dragged entity within a copy of the rows, writes the new priorities, and swaps the
    // table rows only if the database write succeeded.
    OrderingTableDropListener.install(table, (sourceRowIndex, targetRowIndex) -> {
      if (orderingMode) {
        List<T> entities = Lists.newArrayList(table.getRows());
        entities.add(targetRowIndex, entities.remove(sourceRowIndex));
        try {
          reorder(entities, getObjectName());
          TableUtils.swap(sourceRowIndex, targetRowIndex, table);
        } catch (SQLException e) {
          Log.write(e);
          Messenger.showError("error.reordering", this);
        }
      }
    });
  }

  private void uninstallOrdering() {
    OrderingTableDropListener.uninstall(table);
  }

  /**
   * Gives descending priorities in the new order, e.g. three rows get 3, 2, 1 from top to bottom,
   * all in one batched transaction that is rolled back and rethrown on failure; auto-commit is
   * restored in every case.
   */
  private void reorder(List<T> entities, String tableName) throws SQLException {
    try {
      conn().begin();
      SqlUpdate update = new SqlUpdate(tableName, conn());
      int priority = entities.size();
      for (T entity : entities) {
        update.set("priority", priority--);
        update.condition("id", table.getId(entity));
        update.addBatch();
      }
      update.update();
      conn().commit();
    } catch (SQLException e) {
      conn().rollback();
      throw new SQLException(e);
    } finally {
      conn().restoreAutoCommit();
    }
  }

  /**
   * The separator goes before the new items only when the table already has menu entries.
   */
  protected void attachContextMenu() {
    JPopupMenu popupMenu = table.getContextMenu();
    if (popupMenu.getSubElements().length > 0) {
      popupMenu.addSeparator();
    }
    popupMenu.add(Swing.menuItem(Dict.$("findUsages"), this::findUsages));

    String objectName = getObjectName();
    DataSchema dataSchema = DataSchema.self();
    // Duplicate removal and ordering are offered only to administrators, for objects the schema
    // knows and marks as catalogs, and only if the subclass allows it.
    if (BL.isAdministrator() && dataSchema.hasObject(objectName)
        && dataSchema.getObject(objectName).isCatalog() && canRemoveDuplicates()) {
      popupMenu.add(Swing.menuItem(Dict.$("removeDuplicates"), this::removeDuplicates));
      // The ordering switch is nested here, so it also needs the administrator and catalog checks
      // above.
      if (isOrderingSupported()) {
        popupMenu.addSeparator();
        popupMenu.add(switchOrderingModeItem);
      }
    }
  }

  protected boolean canRemoveDuplicates() {
    return true;
  }

  /**
   * Ordering needs a "priority" field because reorder writes that column.
   */
  private boolean isOrderingSupported() {
    ObjectSchema s = DataSchema.get(getObjectName());
    return s != null && s.containsField("priority");
  }

  /**
   * Searches references to all selected ids; only a null or empty result produces a message here,
   * and the failure callback does nothing.
   */
  public void findUsages() {
    DependencyFinder df = new DependencyFinder(getObjectName(), table.getSelectedIds(), conn());
    df.setParent(this);
    df.setResultListener(new ResultListener<ReferenceHolder>() {

      @Override
      public void succeeded(ReferenceHolder refs) {
        if (refs == null || refs.isEmpty()) {
          Messenger.message(Dict.$("noUsagesFound"), ObjectCatalogForm.this);
        }
      }

      @Override
      public void failed(Exception ex) {
      }

    });
    df.execute();
  }

  /**
   * At least two selected ids are needed, since merging one row is meaningless; the ids and the
   * object name go as parameters to the duplicate-removing form.
   */
  public void removeDuplicates() {
    Collection<Integer> duplicates = table.getSelectedIds();
    if (duplicates.size() < 2) {
      Messenger.message(Dict.$("selectDuplicates"), this);
      return;
    }
    FormContext formContext = new FormContext(this, conn());
    formContext.setParam("duplicates", duplicates);
    formContext.setParam("object", getObjectName());
    FormManager.self().openForm("duplicate_removing", formContext);
  }

  /**
   * Used as the search field's action, so a search that leaves exactly one row opens it directly.
   */
  protected void editIfSingleRow() {
    if (table.getRowCount() == 1) {
      edit();
    }
  }

  protected void attachSearchField(SearchField searchField) {
    // Passes, in order, the refresh action that keeps focus in the field, the move-focus-to-table
    // action and the edit-single-match action.
    searchField.setActions(this::updateNoFocusTransfer, table::requestFocus, this::editIfSingleRow);
  }

  /**
   * True when a form of this object type, opened with the "adding" parameter, closed with a saved
   * id while this catalog picks one row.
   */
  protected boolean addedToSelect(FormClosedEvent e) {
    return getObjectName().equals(e.getObjectName())
        && selectionMode == SelectionMode.Single
        && e.getId() != 0
        && e.getContext().containsParam("adding");
  }

  @Override
  public void openedFormClosed(FormClosedEvent e) {
    update(true, e.getId());
  }
}
