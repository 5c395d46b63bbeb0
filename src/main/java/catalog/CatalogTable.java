/*
 * Table showing rows of one named schema object. load rebuilds the columns from the object's field
 * views only when the object name changes, then fetches rows with CatalogTableLoader and appends
 * them. Each column takes its class, label, width, alignment and editability from its FieldView.
 * The static fixEditButton helpers narrow the side margins of the edit button.
 */
package catalog;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import common.db.Conn;
import common.db.Filter;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.component.table.model.HorizontalAlignment;

import config.Schema;

import java.awt.Component;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import view.schema.FieldView;

public class CatalogTable extends MyTable<Row> {

  /**
   * Object whose columns are currently built; load compares it to decide whether to rebuild.
   */
  private String object;

  public static CatalogTable create() {
    return new CatalogTable();
  }

  /**
   * The overloads all end in the four-argument load; by default the field list is the object
   * view's getFieldsInTable.
   */
  public void load(String object, Conn conn, Filter... filters) throws SQLException {
    load(object, conn, ImmutableList.copyOf(filters));
  }

  public void load(String object, Conn conn, Collection<? extends Filter> filters) throws SQLException {
    load(object, conn, filters, Schema.view.get(object).getFieldsInTable());
  }

  public void load(String object, Conn conn, Collection<? extends Filter> filters, Collection<FieldView> fieldViewsToLoad) throws SQLException {
    // Columns follow the field list of the first load for an object; a later load of the same
    // object with another list keeps the old columns. Rows are appended, so callers clear first,
    // as CatalogTableBindings.update does.
    if (!object.equals(this.object)) {
      this.object = object;
      createColumns(fieldViewsToLoad);
    }
    Collection<Row> rows = new CatalogTableLoader(object, conn, filters, fieldViewsToLoad)
        .load();
    addRows(rows);
  }

  private void createColumns(Collection<FieldView> fieldViews) {
    // The structure is cleared first and applied once at the end, after every column is
    // configured.
    clearStructure();
    for (FieldView fieldView: fieldViews) {
      String name = fieldView.getName();
      createColumn(name, fieldView.getViewClass(), fieldView.getLabel());
      // Date columns keep their default width instead of the view's relative width.
      if (fieldView.getViewClass() != Date.class) {
        setRelativeWidth(name, fieldView.getWidth());
      }
      HorizontalAlignment align = convertAlign(fieldView.getAlign());
      // A value outside the three mapped aligns, or null, maps to null and keeps the default
      // alignment.
      if (align != null) {
        setHorizontalAlignment(name, align);
      }
      if (fieldView.isColumnEditable()) {
        setColumnEditable(name, true);
      }
    }
    setDefaultFixedColumnWidths();
    updateStructure();
    updateColumnSizes();
  }

  private static final Map<FieldView.Align, HorizontalAlignment> alignMap = ImmutableMap.of(
      FieldView.Align.LEFT, HorizontalAlignment.Left,
      FieldView.Align.CENTER, HorizontalAlignment.Center,
      FieldView.Align.RIGHT, HorizontalAlignment.Right);

  private HorizontalAlignment convertAlign(FieldView.Align align) {
    return alignMap.get(align);
  }

  public static JPanel fixEditButton(JPanel buttonsPanel) {
    // Only direct children are checked. A button qualifies when its action's NAME equals the
    // literal edit label; its left and right margins become 4 and its top and bottom margins stay.
    for (Component c: buttonsPanel.getComponents()) {
      if (c instanceof JButton) {
        if (((JButton) c).getAction() != null && ((JButton) c).getAction().getValue(javax.swing.Action.NAME).equals("Редактировать")) {
          fixEditButton((JButton) c);
        }
      }
    }
    return buttonsPanel;
  }

  public static JButton fixEditButton(JButton b) {
    b.setMargin(new Insets(b.getMargin().top, 4, b.getMargin().bottom, 4));
    return b;
  }
}
