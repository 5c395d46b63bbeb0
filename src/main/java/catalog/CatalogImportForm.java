/*
 * Dialog that reads tab-separated rows from the clipboard through a CatalogImporter and shows them
 * in an editable table whose first row holds one column-choice combo box per data column. It then
 * sends the chosen columns and their cells back to the importer. When the form opens, tryParse
 * runs importer.parse in a background worker. On success fillTable widens the table and copies the
 * rows in; otherwise a no-data label and a paste button that retries appear. doImport gathers the
 * selected columns and the matching cells from row 1 onward, validates them, runs
 * importer.doImport in the background and fires the form-closed event on success.
 */
package catalog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import common.base.util.Option;
import common.swing.component.MyCheckbox;
import common.swing.component.table.CellRendererHandler;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;
import common.swing.util.ResultListener;

import core.forms.Form;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.jdesktop.application.Action;

import util.Log;
import common.base.util.StringUtils;

public class CatalogImportForm extends Form {

  /**
   * Taken in init from the form context's "importer" parameter; tryParse, column detection, header
   * detection and doImport all go through it.
   */
  private CatalogImporter importer;

  /**
   * Shown while parsing; showNoData replaces its text and reveals the paste button.
   */
  private JLabel statusLabel = createLabel("label.parsing");
  private JButton pasteButton = createButton("paste");
  private MyCheckbox updateExistent = MyCheckbox.create(getText("checkbox.updateExistent"));

  /**
   * Stacked with the table through combineShowingFirst in build; a successful parse hides it and
   * shows the table.
   */
  private JPanel statusPanel = FormBuilder.centered(FormBuilder.createStack(statusLabel, pasteButton));
  private JButton closeButton = createCancelButton();

  /**
   * One combo box per table column, in column order, so index i matches table column i and the Row
   * key getColumnName(i). The selected item is a CatalogImporter.Column or null, the extra blank
   * choice.
   */
  private List<JComboBox> columnSelectors = Lists.newArrayList();
  /**
   * Parallel to columnSelectors: the DefaultCellEditor wrapping each combo, handed out for the row
   * 0 cell of that column.
   */
  private List<TableCellEditor> comboboxEditors = Lists.newArrayList();

  private boolean editMode;

  /**
   * <ul>
   * <li>Первая строка всегда отображает combobox'ы с колонками.
   * <li>В парсинг данных не добавляются строки, идентичные эдитабельной.
   * </ul>
   */
  private MyTable<Row> table = new MyTable<Row>() {

    // Row 0 is edited through the column's combo box, so the user picks which importer column a
    // data column maps to; other rows use the table's normal editor.
    @Override
    public TableCellEditor getCellEditor(int row, int column) {
      if (row == 0) {
        return comboboxEditors.get(column);
      }
      return super.getCellEditor(row, column);
    }

    @Override
    public Object getValueAt(int row, int column) {
      // Row 0 reports the combo's live selection rather than the stored Row value, so the selector
      // row shows the current choice even before editingStopped writes it into the Row.
      if (row == 0) {
        return columnSelectors.get(column).getSelectedItem();
      }
      return super.getValueAt(row, column);
    }

    @Override
    public void editingStopped(ChangeEvent event) {
      // updateValue must run before super.editingStopped, while getEditingRow and getEditingColumn
      // still point at the edited cell; the row 0 combo editors are DefaultCellEditors, so their
      // choice is stored here.
      if (event.getSource() instanceof DefaultCellEditor) {
        updateValue(((DefaultCellEditor) event.getSource()).getCellEditorValue());
      }
      super.editingStopped(event);
    }

  };

  @Override
  public int getMinWidth() {
    return 750;
  }

  @Override
  public int getMinHeight() {
    return 500;
  }

  @Override
  protected JComponent build() {
    // A single growing column and row let the status/table area fill the dialog; the bottom strip
    // holds the update checkbox, glue, the messenger label, and the import and close buttons.
    FormBuilder b = new FormBuilder("fill:100dlu:grow");
    b.setRowSpec("fill:100dlu:grow");
    b.panel(FormBuilder.combineShowingFirst(statusPanel, table));
    b.panel(updateExistent, FormBuilder.GLUE, messenger.getLabel(), createButton("doImport"), closeButton);

    return b.getPanel();
  }

  @Override
  protected void init() {
    // A parameter of another type fails the cast with ClassCastException.
    importer = (CatalogImporter) getFormContext().getParam("importer");

    // Import stays disabled until a parse succeeds. The paste button appears only through
    // showNoData, and updating existing records is on by default.
    action("doImport").setEnabled(false);
    pasteButton.setVisible(false);
    updateExistent.setSelected(true);

    table.setCellRendererHandler(new CellRendererHandler<Row>() {
      @Override
      public void handleCellRendererComponent(
              Component component,
              final Row curRow,
              final int row,
              int column,
              boolean isSelected) {
        // Bold marks row 0 as the column-selector row, set apart from the plain data rows.
        component.setFont(component.getFont().deriveFont(row == 0 ? Font.BOLD : Font.PLAIN));
      }
    });

    // Sorting would move other rows to view index 0, where the getValueAt and getCellEditor
    // overrides always serve the selectors.
    table.disableSorting();
    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Delete removes the selected rows; consuming the event stops further handling of the key.
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
          table.removeSelected();
          e.consume();
        }
      }
    });
  }

  @Override
  protected void formOpened() {
    // Parsing starts once the form is shown, so the parsing label is visible while the worker
    // runs.
    tryParse();
  }

  private void tryParse() {
    // Also called by paste, so a later successful parse appends rows to the existing table;
    // fillTable adds columns only when the new data is wider, and copyTableValues skips rows
    // already present.
    new MySwingWorker<Option<List<List<String>>>>() {
      @Override
      protected Option<List<List<String>>> doInBackground() throws Exception {
        return importer.parse();
      }
    }.setResultListener(new ResultListener<Option<List<List<String>>>>() {
      @Override
      public void succeeded(Option<List<List<String>>> option) {
        // An undefined Option means the clipboard had no text. A defined Option may still hold an
        // empty list, for example text with only blank lines; then fillTable adds nothing, yet the
        // table is shown and import is enabled, and checkData rejects it later.
        if (option.defined()) {
          fillTable(option.value());
          statusPanel.setVisible(false);
          table.setVisible(true);
          action("doImport").setEnabled(true);
        }
        else {
          showNoData();
        }
      }
      @Override
      public void failed(Exception e) {
        // Any exception from parse is handled exactly like an empty clipboard.
        showNoData();
      }
    }).execute();
  }

  /**
   * The table stays hidden; pressing the paste button runs tryParse again.
   */
  private void showNoData() {
    statusLabel.setText(getText("label.noData"));
    pasteButton.setVisible(true);
  }

  private void fillTable(List<List<String>> data) {
    // An empty list adds nothing, not even the selector row.
    if (data.size() == 0) {
      return;
    }
    // Width is the longest parsed row, so ragged rows fit. Example: the table has 3 columns and
    // the widest row has 5 cells, so columns "4" and "5" and two combos are added, then all rows
    // are copied. Columns and selectors are never removed.
    int dataColsCount = getColumnCount(data);
    int tableColsCount = table.getColumnCount();
    if (dataColsCount > tableColsCount) {
      addColumnsToTable(tableColsCount, dataColsCount);
      addComboBoxesInFirstRow(tableColsCount, dataColsCount, data);
    }
    copyTableValues(data);
  }

  /**
   * Longest row length; 0 for empty data.
   */
  private int getColumnCount(List<List<String>> data) {
    int max = 0;
    for (List<String> s : data) {
      max = Math.max(max, s.size());
    }
    return max;
  }

  /**
   * Column i is named getColumnName(i), i.e. "i+1"; these names are also the Row keys used by
   * copyTableValues and updateValue.
   */
  private void addColumnsToTable(int start, int finish) {
    for (int i = start; i < finish; i++) {
      String colName = getColumnName(i);
      table.createColumn(colName, String.class, colName);
      table.setColumnEditable(i, true);
    }
  }

  private void addComboBoxesInFirstRow(int start, int finish, List<List<String>> data) {
    // On the first fill the table is empty, so row 0 is created here and copyTableValues adds the
    // data after it.
    if (table.getRowCount() == 0) {
      table.addRow();
    }
    Row row = table.getRow(0);
    // Row 0 is marked editable so its combo cells can be edited.
    table.addEditableRow(row);
    for (int i = start; i < finish; i++) {
      // Each combo lists the importer's columns plus a blank entry and is preselected with the
      // importer's guess for that column index, made over all parsed data. The choice is also
      // written into row 0's stored value.
      JComboBox<CatalogImporter.Column> combo = new JComboBox<>(importer.getColumns());
      // The blank entry marks a data column as not imported; getColumns and getData skip such
      // columns.
      combo.addItem(null);
      combo.setBorder(BorderFactory.createEmptyBorder());
      // getOrNull gives null when nothing was detected, which selects the blank entry.
      combo.setSelectedItem(importer.getDetectedColumn(i, data).getOrNull());
      columnSelectors.add(combo);
      comboboxEditors.add(new DefaultCellEditor(combo));
      row.setValue(getColumnName(i), columnSelectors.get(i).getSelectedItem());
    }
  }

  @Action
  public void doImport() {
    // Both lists are built fresh on the calling thread and captured by the worker. Both skip blank
    // selectors, so column k of columns matches cell k of every data row.
    final Collection<CatalogImporter.Column> columns = getColumns();
    final List<List<String>> data = getData();

    boolean force;

    // The importer's own check runs first and its message is shown, but the local checks below
    // still run and may show their errors too.
    Option<String> colCheck = importer.checkColumns(columns);
    if (colCheck.defined()) {
      // Show notification, but go further
      showErrorText(colCheck.value());
    }
    // && short-circuits: if checkColumns fails, checkData does not run. Import proceeds only if
    // all three checks pass, so an importer message also blocks it.
    force = checkColumns()
            && checkData(data)
            && colCheck.undefined();
    if (force) {

      // Read here so the worker uses the value that was current at the click.
      final boolean updateConfirmed = updateExistent.isSelected();

      showMessage("message.importing");
      // Disabled so a second click cannot start another import while the worker runs.
      action("doImport").setEnabled(false);

      new MySwingWorker<CatalogImporter.Stat>() {
        @Override
        protected CatalogImporter.Stat doInBackground() throws Exception {
           return importer.doImport(columns, data, updateConfirmed, conn());
        }
        @Override
        protected void successfully(CatalogImporter.Stat result) {
          // Only nonzero counts are listed, for example the inserted label with 3 and the skipped
          // label with 1 when nothing was updated. The form-closed event follows.
          showOldMessageWithParamsPermanently("message.done", getStatText(result));
          fireFormClosed();
        }
        @Override
        protected void failed(Exception e) {
          Log.write(e);
          showError("error.import");
        }
        @Override
        protected void finished() {
          // Runs after both success and failure and relabels the cancel button and the doClose
          // action with the close text.
          action("doClose").putValue("Name", getText("button.close"));
          closeButton.setText(getText("button.close"));
        }
      }.execute();
    }
  }

  @Override
  public void close() {
    // The base close runs first, then the form-closed event fires; doImport's success path fires
    // the same event.
    super.close();
    fireFormClosed();
  }

  private void copyTableValues(List<List<String>> data) {
    // firstValue is cleared only after a row that is not a header, because continue skips that
    // step. Leading rows are therefore dropped as long as each contains a cell matching a column
    // name or alias.
    boolean firstValue = true;
    for (List<String> curRow : data) {
      if (firstValue && importer.findColumnTitle(curRow)) { // Ищем внутри ряда колонку с именем
        continue; // Заголовок, его пропускаем.
      }
      // Each kept row is added unless an equal row is already in the table. Its cells are trimmed
      // and stored under "1", "2", … in order. The XOR hash goes into the invisible "hashCode"
      // column so later rows can be compared by hash first.
      int hashCode = getHashCode(curRow);
      if (!isSimilarRowExist(curRow, hashCode)) {
        table.addRow();
        int j = 0;
        for (String cellValue : curRow) {
          table.setValue(getColumnName(j), cellValue.trim());
          j++;
        }
        table.setInvisibleColumnValue("hashCode", hashCode);
      }
      firstValue = false;
    }
  }

  /**
   * Selected Columns in table-column order; blank choices are left out.
   */
  private Collection<CatalogImporter.Column> getColumns() {
    Collection<CatalogImporter.Column> result = Lists.newArrayList();
    for (JComboBox c : columnSelectors) {
      Object item = c.getSelectedItem();
      if (item instanceof CatalogImporter.Column) {
        result.add((CatalogImporter.Column) item);
      }
    }
    return result;
  }

  /**
   * Starts at row 1 to skip the selector row and keeps only cells of columns with a chosen Column,
   * with null cells becoming "". Example: selectors [Name, blank, Price] and row ("a", "x", "5")
   * give ["a", "5"].
   */
  private List<List<String>> getData() {
    List<List<String>> data = Lists.newArrayList();
    for (int row = 1; row < table.getRowCount(); row++) {
      List<String> lineData = Lists.newArrayList();
      for (int column = 0; column < columnSelectors.size(); column++) {
        if (columnSelectors.get(column).getSelectedItem() instanceof CatalogImporter.Column) {
          Object valueAt = table.getValueAt(row, column);
          lineData.add(valueAt == null ? "" : String.valueOf(valueAt));
        }
      }
      data.add(lineData);
    }
    return data;
  }

  /**
   * Проверяет, что выбранные колонки не повторяются.
   */
  private boolean checkColumns() {
    // Choices are compared by toString, so two distinct Column objects with equal text also count
    // as repeats. Null and empty-text choices are ignored, so several columns may stay blank. The
    // first repeat shows one message and ends the scan.
    boolean result = true;
    List<String> data = Lists.newArrayList();
    for (JComboBox c : columnSelectors) {
      Object item = c.getSelectedItem();
      if (item != null && !Strings.isNullOrEmpty(item.toString())) {
        String colName = item.toString();
        if (data.contains(colName)) {
          result = false;
          String message = getText("message.differentColumnNames", colName);
          showErrorText(message);
          break;
        } else {
          data.add(colName);
        }
      }
    }
    return result;
  }

  /**
   * 1-based: index 0 gives "1".
   */
  static String getColumnName(int i) {
    return String.valueOf(i + 1);
  }

  private void updateValue(Object newValue) {
    // Relies on being called before editing ends so the editing row and column identify the cell.
    // The Row is written only when the value differs (null-safe), but updateRow always runs to
    // refresh the view.
    String colName = getColumnName(table.getEditingColumn());
    Row updatedRow = table.getRow(table.getEditingRow());
    Object currentValue = updatedRow.getValue(colName);
    if (currentValue == null && newValue != null ||
       (currentValue != null && !currentValue.equals(newValue))) {
      updatedRow.setValue(colName, newValue);
    }
    table.updateRow(updatedRow);
  }

  /**
   * Получает хэш-код строки по формуле XOR.
   * @param rowValues коллекция со строками.
   * @return Хэш-код.
   */
  private int getHashCode(Collection<String> rowValues) {
    // Values are trimmed and blank cells skipped, so ("a", " ") hashes like ("a"). XOR ignores
    // order and cancels pairs, so ("x", "x") hashes to 0 like an empty row. An equal hash only
    // preselects candidates; areRowsEqual decides.
    int hash = 0;
    for (String baValue : rowValues) {
      if (StringUtils.notEmpty(baValue.trim())) {
        hash ^= baValue.trim().hashCode();
      }
    }
    return hash;
  }

  /**
   * Проверяет, есть ли в таблице строка с тем же хэш-кодом и теми же значениями.
   * @param curRow коллекция значений из парсинга;
   * @param hashCode хэш-код строки
   */
  private boolean isSimilarRowExist(Collection<String> curRow, int hashCode) {
    boolean result = false;
    // Scans every table row, so each added row costs one pass over the rows already present.
    for (Row row : table) {
      if (row.getInvisibleInt("hashCode") == hashCode) {
        if (areRowsEqual(curRow, row)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /** Проверяет, идентичны ли спарсенная и табличная строка. */
  private boolean areRowsEqual(Collection<String> curRow, Row row) {
    // Only membership is tested, not position. Every non-blank table cell must appear somewhere
    // among the parsed values, so table row ("a", "b") equals parsed ("b", "a", "c"). A non-String
    // value, such as a Column stored in row 0, makes the rows unequal.
    boolean result = true;
    for (int i = 0; i < table.getColumnCount(); i++) {
      Object value = row.getValue(i);
      if (value != null) {
        if (!(value instanceof String)) {
          return false;
        }
        String trimValue = ((String) value).trim();
        if (StringUtils.notEmpty(trimValue) && !curRow.contains(trimValue)) {
          return false;
        }
      }
    }
    return result;
  }

  @Action
  public void paste() {
    // Reached only from the no-data state, where the paste button is visible.
    tryParse();
  }

  private String getStatText(CatalogImporter.Stat stat) {
    // Nonzero counts are joined with ", " and an all-zero result gives an empty string. Example:
    // inserted 2, updated 0, skipped 1 gives the inserted text ": 2, " then the skipped text ":
    // 1".
    StringBuilder sb = new StringBuilder();
    appendStatPart(sb, stat.inserted, "label.inserted");
    appendStatPart(sb, stat.updated, "label.updated");
    appendStatPart(sb, stat.skipped, "label.skipped");
    return sb.toString();
  }

  private void appendStatPart(StringBuilder sb, int part, String labelKey) {
    if (part > 0) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(getText(labelKey)).append(": ").append(part);
    }
  }

  private boolean checkData(List<List<String>> data) {
    // No rows means only the selector row exists. An empty first line means no column was chosen,
    // since getData then builds empty lines.
    if (data.isEmpty() || data.get(0).isEmpty()) {
      showError("error.noData");
      return false;
    }
    return true;
  }

}
