/*
 * Catalog table that puts selectColumnCount checkbox columns before the data columns, each backed
 * by its own CatalogSelectionModel of row ids. SelectableTableModel shifts every column index by
 * that count before delegating, so getColumn adds it back and getField converts through
 * modelColumnIndex. init must run first: it builds the OldCatalogTableModel, the wrapping model,
 * the sorter and the selection models; load then fills the table from conn and drops selected ids
 * that vanished. Selection changes reach listeners through fireSelectionChanged, and cell edits
 * are written to the database by storeEditedValue.
 */
package catalog.model;

import beans.Select;
import beans.tf.SelectionListener;
import beans.tf.Table;
import beans.tf.TableFramework;
import beans.tf.TableModel;
import beans.tf.TableViewManager;

import bl.BL;
import bl.Pointcut;

import com.google.common.collect.Lists;

import common.base.util.Locales;
import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.swing.component.field.LocaleSupporting;

import config.Schema;

import core.forms.AbstractForm;

import filter.model.ObjectFilter;

import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;

import util.Log;
import util.sql.SqlUpdate;
import util.swing.SearchingColumnRenderer;
import util.swing.SelectionTableCellRenderer;

import view.schema.ObjectView;

public class CatalogTableFramework extends TableFramework {
  /**
   * Only read back by isSelectionMode.
   */
  private boolean selectionMode;
  /**
   * One model per selection column, indexed by that column; stays null until createSelectionModels
   * runs with a nonzero count.
   */
  private List<CatalogSelectionModel> selectionModels;
  /**
   * Extra parameters handed to the form opened by add; null means none.
   */
  private Map<String, Object> parameters;

  public void addRequiredPath(String path) {
    getTable().addRequiredPath(path);
  }

  public Object getPathValue(int row, String path) {
    return getTable().getPathValue(row, path);
  }

  /**
   * View columns below selectColumnCount are selection columns; any other column c maps to data
   * column c - selectColumnCount. Example: with one selection column, view column 3 shows data
   * column 2.
   */
  class SelectableTableModel extends TableModel {
    public SelectableTableModel(TableViewManager vm) {
      super(vm);
    }

    @Override
    public int getColumnCount() {
      return super.getColumnCount() + selectColumnCount;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Selection columns are always editable; other cells ask the shifted data column.
      return columnIndex < selectColumnCount || super
          .isCellEditable(rowIndex, columnIndex - selectColumnCount);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      // The editor may deliver a Boolean or a Select; any other value is treated as a deselect.
      if (columnIndex < selectColumnCount && supportsMultiSelect()) {
        boolean selected = false;
        if (value instanceof Boolean) {
          selected = (Boolean) value;
        } else if (value instanceof Select) {
          selected = (Select) value == Select.ACTIVATED;
        }
        int id = getID(rowIndex);
        if (selected) {
          getSelectionModel(columnIndex).select(id);
        } else {
          getSelectionModel(columnIndex).deselect(id);
        }
        // Repaints the changed row before listeners hear of the single id whose state changed.
        fireTableRowsUpdated(rowIndex, rowIndex);

        fireSelectionChanged(
            selected ? SelectionType.SELECT : SelectionType.DESELECT, Arrays.asList(id)
        );
      } else {
        super.setValueAt(value, rowIndex, columnIndex - selectColumnCount);
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Selection cells show Select.ACTIVATED or DEACTIVATED from the column's own model.
      if (columnIndex < selectColumnCount && supportsMultiSelect()) {
        return getSelectionModel(columnIndex).isSelected(getID(rowIndex)) ? Select.ACTIVATED :
            Select.DEACTIVATED;
      } else {
        return super.getValueAt(rowIndex, columnIndex - selectColumnCount);
      }
    }

    @Override
    public Class getColumnClass(int column) {
      return (column < selectColumnCount && supportsMultiSelect()) ? Select.class :
          super.getColumnClass(column - selectColumnCount);
    }

    @Override
    public String getColumnName(int column) {
      // Selection columns get a blank header.
      return (column < selectColumnCount && supportsMultiSelect()) ? " " :
          super.getColumnName(column - selectColumnCount);
    }
  }

  /**
   * Registers one drag listener for both motion and click events, enables column selection, and
   * inverts the selection on a header click over a selection column.
   */
  public CatalogTableFramework(AbstractForm frame) {
    super(frame);

    MouseDragListener mdl = new MouseDragListener(this);
    jTable.addMouseMotionListener(mdl);
    jTable.addMouseListener(mdl);

    jTable.setColumnSelectionAllowed(true);

    // клик по заголовку с выбором - инвертировать выбор
    jTable.getTableHeader().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (((JTableHeader) e.getSource()).getColumnModel().getColumnIndexAtX(e.getX()) <
            selectColumnCount) {
          // invert works on the first selection model, whichever selection column was clicked.
          invert();
        }
      }
    });

    setBigDecimalRenderer(-1);
    setCustomCellRenderer(new SelectionTableCellRenderer(this));

  }

  /**
   * Uses the schema's default view and no ordering by id.
   */
  public void init(ObjectSchema objectSchema, ObjectFilter filterModel, Conn conn) {
    init(objectSchema, Schema.view.get(objectSchema), filterModel, conn, false);
  }

  /**
   * Order matters: the view manager must exist before the table, the wrapping model needs the
   * table, and the sorter wraps the model.
   */
  public void init(ObjectSchema objectSchema, ObjectView tableView, ObjectFilter filterModel,
      Conn conn, boolean orderByID) {

    this.objectSchema = objectSchema;

    vm = new TableViewManager(tableView);
    this.conn = conn;

    // создаем таблицу
    table = createTable(orderByID, filterModel);
    // определяем зависимости от вьюшек
    getTable().setViewManager(vm);

    // модель для JTable, обертка для model
    tableModel = new SelectableTableModel(vm);
    // задаем таблицу
    getTableModel().setTable(table);

    // сортировщик
    detachTableSorter();
    // The sorter starts on column 0 when ordering by id, otherwise on column 1.
    setTableSorter(new MultiSelectTableSorter(getTableModel(), orderByID ? 0 : 1));

    // точка входа после инициализации
    BL.self().process(getObjectSchema(), Pointcut.CATALOG_TABLE_INITED,
        new FormContext(this, conn));

    // Columns, sorter and header are attached only after the CATALOG_TABLE_INITED pointcut has run
    // with this framework in its FormContext.
    jTable.setAutoCreateColumnsFromModel(true);
    attachTableSorter();
    attachTableHeader();

    // Uses the selectColumnCount in effect after the pointcut; setSelectColumnCount also rebuilds
    // the models, dropping any selection.
    createSelectionModels();
    updateColumnSizes();

    if (jTable instanceof LocaleSupporting) {
      ((LocaleSupporting) jTable).setMyLocale(Locales.getLocale(vm.getLocale()));
    }

    // Each column whose row-0 cell is editable gets a DefaultCellEditor that starts editing on one
    // click.
    for (int i = 0; i < jTable.getColumnCount(); i++) {
      if (tableModel.isCellEditable(0, i)) {
        TableCellEditor tce = jTable.getCellEditor(0, i);
        if (tce instanceof DefaultCellEditor) {
          ((DefaultCellEditor) tce).setClickCountToStart(1);
        }
      }
    }

  }

  @Override
  protected SelectableJTable createJTable() {
    return super.createJTable();
  }



  /**
   * Always builds an OldCatalogTableModel from Schema.view for the schema; orderByID is not used
   * here.
   */
  protected Table createTable(boolean orderByID, ObjectFilter filterModel) {
    return new OldCatalogTableModel(objectSchema, Schema.view.get(objectSchema), filterModel);
  }

  public void init(String objectName, ObjectFilter filterModel, Conn conn) {
    init(DataSchema.get(objectName), filterModel, conn);
  }

  public boolean isSelectionMode() {
    return selectionMode;
  }

  /**
   * Switches the JTable to single-row selection whichever flag is passed.
   */
  public void setSelectionMode(boolean selectionMode) {
    this.selectionMode = selectionMode;
    jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  @Override
  public void add() {
    // Opens a form for id 0 with the stored parameters added to its context.
    FormContext context = new FormContext(frame, conn);
    if (parameters != null) {
      context.addParams(parameters);
    }
    FormManager.self.openForm(objectSchema, FormMode.FORM, 0, context);
  }

  @Override
  public void edit() {
    // Opens nothing when getSelectedID gives 0.
    if (getSelectedID() != 0) {
      FormManager.self.openForm(objectSchema, FormMode.FORM, getSelectedID(),
          new FormContext(frame, conn));
    }
  }

  /**
   * Takes the selected view row, or row 0 when none is selected, converts it to a model index and
   * returns that row's id; an empty table gives 0. So with rows and no selection the first visible
   * row's id comes back.
   */
  public int getSelectedID() {
    int id = 0;
    if (getJTable().getRowCount() > 0) {
      id = getTableModel().getID(
          getModelIndex(getJTable().getSelectedRow() != -1 ? jTable.getSelectedRow() : 0));
    }
    return id;
    
  }

  public void load() {
    load(0);
  }

  public void load(int id) {

    // Search patterns are cleared even when there is no connection to load from.
    patterns.clear();
    if (conn == null) {
      return;
    }
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // Only an OldCatalogTableModel is reloaded, and stale selected ids are pruned after it.
    if (table instanceof OldCatalogTableModel) {
      ((OldCatalogTableModel) table).load(conn);
      checkSelectedIds();
    } 

    // A HEADER_ROW event tells JTable the structure changed; with autoCreateColumnsFromModel on,
    // it rebuilds its columns.
    tableModel.fireTableChanged(new TableModelEvent(tableModel, TableModelEvent.HEADER_ROW));
    if (frame.hasFocus()) {
      jTable.requestFocus();
    }
    frame.setSize(frame.getSize());
    frame.setCursor(Cursor.getDefaultCursor());

    // если указан id, на который надо стать - переходим к нему, иначе к строке
    if (id <= 0) {
      // An id of 0 or less is passed to scrollToRow; a positive id is located with scrollToID.
      scrollToRow(id);
    } else {
      scrollToID(id);
    }
  }

  /**
   * Removes from the first selection model every id the reloaded table no longer contains; it
   * walks a copy because deselect changes the live set. Other selection columns are left alone.
   */
  private void checkSelectedIds() {
    if (selectionModels == null) {
      return;
    }
    if (getSelected().size() > 0) {
      for (int id : new ArrayList<>(getSelected())) {
        if (!((OldCatalogTableModel) table).containsId(id)) {
          getSelectionModel().deselect(id);
        }
      }
    }
  }

  public ObjectSchema getObjectSchema() {
    return objectSchema;
  }

  public void clearSelection() {
    if (supportsMultiSelect()) {
      getSelectionModel().clear();
    }
  }

  public void clearSelection(int columnIndex) {
    if (supportsMultiSelect()) {
      getSelectionModel(columnIndex).clear();
    }
  }

  @Override
  protected SearchingColumnRenderer getSearchColumnRenderer() {
    return new SearchingColumnRenderer(patterns, this);
  }

  /**
   * Adds the selection column offset: a field at data column 2 with one selection column is view
   * column 3.
   */
  public int getColumn(String field) {
    return ((OldCatalogTableModel) table).getColumn(field) + selectColumnCount;
  }

  public String getField(int column) {
    return ((OldCatalogTableModel) table).getField(modelColumnIndex(column));

  }

  @Override
  public OldCatalogTableModel getTable() {
    return (OldCatalogTableModel) table;
  }

  /**
   * Row positions from getTable().getRow, in the order ids were selected.
   */
  public Collection<Integer> getSelectedRowNumbers() {
    List<Integer> res = new ArrayList<>();
    for (int id : getSelected()) {
      res.add(getTable().getRow(id));
    }
    return res;
  }

  public void deselect() {
    // Copied before setSelected(null) clears the set, so listeners get a SELECT with null and then
    // a DESELECT with the former ids.
    ArrayList<Integer> selected = new ArrayList<>(getSelectionModel().getSelected());
    setSelected(null);
    fireSelectionChanged(SelectionType.DESELECT, selected);
  }

  public void setDB(Conn conn) {
    this.conn = conn;
  }

  /**
   * Toggles every row's id in the first selection model, then notifies a DESELECT with an empty
   * list.
   */
  public void invert() {
    for (int row = 0; row < table.size(); row++) {
      int id = table.getID(row);
      CatalogSelectionModel selectionModel = getSelectionModel();
      if (selectionModel.isSelected(id)) {
        selectionModel.deselect(id);
      } else {
        selectionModel.select(id);
      }
    }
    fireSelectionChanged(SelectionType.DESELECT, Collections.<Integer>emptyList());
  }

  @Override
  public boolean isSelected(int row, int column) {
    // The column is used directly as the selection model index.
    return getSelectionModel(column).isSelected(getID(row));
  }

  /**
   * Converts a view row to a model row through the sorter before reading the id.
   */
  private int getID(int rowIndex) {
    return table.getID(getSorter().modelIndex(rowIndex));
  }

  @Override
  public void addSelectionListener(SelectionListener selectionListener) {
    this.selectionListeners.add(selectionListener);
  }

  /**
   * Collects selected ids in table row order, not selection order. If none are selected and the
   * table has rows, every id is returned; an empty table gives an empty list.
   */
  public Collection<Integer> getSelectedOrAll() {
    List<Integer> res = new ArrayList<>();
    for (int row = 0; row < table.size(); row++) {
      int id = table.getID(row);
      if (getSelectionModel().isSelected(id)) {
        res.add(id);
      }
    }
    if (res.size() == 0 && table.size() > 0) {
      // если ничего не выбрано, используем все
      res = (List<Integer>) getIds();
    }
    return res;
  }

  public Collection<Integer> getIds() {
    List<Integer> list = Lists.newArrayList();
    for (int row = 0; row < table.size(); row++) {
      list.add(table.getID(row));
    }
    return list;

  }

  public Collection<Integer> getSelected(int column) {
    return getSelectionModel(column).getSelected();
  }

  @Override
  public Collection<Integer> getSelected() {
    // Reads the first selection column; selection models exist only when selectColumnCount is
    // nonzero.
    return getSelectionModel(0).getSelected();
  }

  /**
   * Replaces the first column's selection; null just clears it, and listeners receive ids as
   * given, null included.
   */
  public void setSelected(Collection<Integer> ids) {
    getSelectionModel().clear();
    if (ids != null) {
      getSelectionModel().select(ids);
    }
    fireSelectionChanged(SelectionType.SELECT, ids);
  }

  @Override
  public void invert(int row, int column) {
    // Here row is used as a model row directly, without the sorter mapping that getID applies.
    int id = table.getID(row);
    getSelectionModel(column).invert(id);
    fireSelectionChanged(SelectionType.DESELECT, Arrays.asList(id));
  }

  /**
   * Adds every id to the first model and notifies a SELECT with an empty list.
   */
  public void selectAll() {
    for (int row = 0; row < table.size(); row++) {
      getSelectionModel().select(table.getID(row));
    }
    fireSelectionChanged(SelectionType.SELECT, Collections.emptyList());
  }

  /**
   * Valid columns run from 0 to selectColumnCount - 1.
   */
  public CatalogSelectionModel getSelectionModel(int column) {
    return selectionModels.get(column);
  }

  public CatalogSelectionModel getSelectionModel() {
    return getSelectionModel(0);
  }

  @Override
  public void setSelectColumnCount(int selectColumnCount) {
    super.setSelectColumnCount(selectColumnCount);
    createSelectionModels();
  }

  private void createSelectionModels() {
    // A count of 0 keeps the previous list, or null if none was built.
    if (selectColumnCount == 0) {
      return;
    }
    selectionModels = new ArrayList<>(selectColumnCount);
    for (int i = 0; i < selectColumnCount; i++) {
      selectionModels.add(new CatalogSelectionModel());
    }
  }

  /**
   * Writes one field of the row's id to the object's table; true only if exactly one row changed.
   * SQL errors are logged and give false, as do row or column -1.
   */
  @Override
  protected boolean storeEditedValue(Object value, int row, int column) {
    if (row != -1 && column != -1) {
      String field = getField(column);
      SqlUpdate q = new SqlUpdate(getObjectSchema().getName(), conn);
      q.setObject(field, value);
      q.condition("id", getID(row));
      int affected = 0;
      try {
        affected = q.update();
      } catch (SQLException e) {
        Log.write(e);
      }
      return affected == 1;
    }
    return false;
  }

  /**
   * The map is kept as given and read only when add opens a form.
   */
  public void setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;

  }

}
