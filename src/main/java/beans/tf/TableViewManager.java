/*
 * Builds a table's column model from an ObjectView's table fields, keeping parallel lists of
 * class, field name, label, width, alignment, field and editability. Columns can be hidden by
 * field name, and each exclude or include call rebuilds map, which turns a visible column position
 * into an index into those lists. Every per-column getter goes through columnIndex, so callers
 * pass visible positions.
 */
package beans.tf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import view.schema.FieldView;
import view.schema.ObjectView;

public class TableViewManager {
    private List<FieldView> fields = new ArrayList<>();
    private List<String> columnNames = new ArrayList<>();
    private List<Class> columnClasses = new ArrayList<>();
    private List<String> columnFields = new ArrayList<>();
    private List<String> excludedColumns = new ArrayList<>();
    private List<Boolean> editColumns = new ArrayList<>();
    /**
     * Visible position to underlying column index; sized once to the full column count, so slots
     * past the visible count go unused.
     */
    private int[] map;
    private List<Integer> widths = new ArrayList<>();
    private List<FieldView.Align> aligns = new ArrayList<>();
    private String locale = "ru";
    private String name;
    private String pluralName;
    private int height;

    public TableViewManager(String name) {

    }

    public TableViewManager(ObjectView dw) {
        this.name = dw.getName();
        this.pluralName = dw.getPluralName();
        this.height = dw.getHeight();
        this.locale = dw.getLocale();
        // All per-column lists are appended together here, so the same index names the same column
        // in each.
        for (FieldView fw : dw.getFieldsInTable()) {
            this.columnClasses.add(fw.getJavaClass());
            this.columnFields.add(fw.getName());
            this.columnNames.add(fw.getLabel());
            this.widths.add(fw.getWidth());
            this.aligns.add(fw.getAlign());
            this.fields.add(fw);
            this.editColumns.add(fw.isColumnEditable());
        }
        // The array must exist before map() writes into it.
        map = new int[columnFields.size()];
        map();
    }

    public int getWidth(int column) {
        return widths.get(columnIndex(column));
    }

    public int getTotalWidth() {
        int result = 0;
        // Loops over visible positions only, so widths of hidden columns are not added.
        for (int i = 0; i < getColumnCount(); i++) {
            result += getWidth(i);
        }
        return result;
    }

    public String getLocale() {
        return locale;
    }

    public void exclude(String... columnNames) {
        for (String columnName : columnNames) {
            // The duplicate check keeps excludedColumns free of repeats, which matters because
            // getColumnCount subtracts its size.
            if (!excludedColumns.contains(columnName)) {
                excludedColumns.add(columnName);
            }
        }
        map();
    }

    public void include(String... columnNames) {
        for (String columnName : columnNames) {
            if (excludedColumns.contains(columnName)) {
                excludedColumns.remove(columnName);
            }
        }
        map();
    }

    public void includeAll() {
        excludedColumns.clear();
        map();
    }

    public void excludeAll() {
        for (String columnName : columnFields) {
            if (!excludedColumns.contains(columnName)) {
                excludedColumns.add(columnName);
            }
        }
        map();
    }

    public int getColumnCount() {
        // For example, five columns with two excluded gives 3.
        return columnNames.size() - excludedColumns.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(columnIndex(column));
    }

    public String getFieldName(int column) {
        return columnFields.get(columnIndex(column));
    }

    public Class getColumnClass(int column) {
        return columnClasses.get(columnIndex(column));
    }

    public List<FieldView> getFields() {
        List<FieldView> result = new ArrayList<>();
        for (int i = 0; i < getColumnCount(); i++) {
            result.add(fields.get(columnIndex(i)));
        }
        return result;
    }

    // Maps each visible column position to the index of the underlying column.
    public void map() {
        // With columnFields [a, b, c] and b excluded, this sets map[0]=0 and map[1]=2, and the
        // third slot keeps whatever value it held before.
        int j = 0, i = 0;
        for (String columnName : columnFields) {
            if (notExcluded(columnName)) {
                map[j++] = i;
            }
            i++;
        }
    }

    public int columnIndex(int index) {
        // With the name-only constructor map stays null, so the position is used directly as the
        // index.
        return (map != null) ? map[index] : index;
    }

    public boolean notExcluded(String columnName) {
        return !excludedColumns.contains(columnName);
    }

    /**
     * Replaces the list wholesale without calling map(), so the new entries are read through the
     * current mapping by position.
     */
    public void setColumnNames(String[] columnNames) {
        this.columnNames.clear();
        this.columnNames.addAll(Arrays.asList(columnNames));
    }

    public void setColumnWidths(int[] widths) {
        this.widths.clear();
        for (int i : widths) {
            this.widths.add(i);
        }
    }

    public void setColumnClasses(Class[] columnClasses) {
        this.columnClasses.clear();
        for (Class clazz : columnClasses) {
            this.columnClasses.add(clazz);
        }
    }

    public String getPluralName() {
        return pluralName;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public FieldView.Align getAlign(int column) {
        return aligns.get(columnIndex(column));
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // rowIndex is ignored; editability is decided per column only.
        return editColumns.get(columnIndex(columnIndex));
    }

}
