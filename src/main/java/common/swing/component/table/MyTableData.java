package common.swing.component.table;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.swing.component.table.model.Columns;
import common.swing.util.SimpleSelectionModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Column definitions and values of a MyTable, serving as its glazedlists table format.
 * <p>
 * Model indexes count all defined columns. View indexes are the table model's columns: the
 * multi-select checkbox column first when enabled, then the defined columns minus those hidden
 * with hideColumns. A hidden column has view index -1.
 * <p>
 * Values come from Row objects directly, from the column value adapter otherwise. As a
 * comparator it keeps the natural order of Comparable rows and the insertion order of others.
 */
public class MyTableData<R> implements AdvancedTableFormat<R>, WritableTableFormat<R>, Comparator<R> {

    /**
     * Nulls first, strings without regard to case, other values of one class by their natural
     * order and anything else by its text.
     */
    private static final Comparator<Object> VALUE_ORDER = (a, b) -> {
        if (a == b) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        } else if (a instanceof String && b instanceof String) {
            return String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
        } else if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    };

    private final Columns columns = new Columns();
    private ColumnValueAdapter<R> valueAdapter;
    private boolean multiSelectEnabled;
    private final SimpleSelectionModel<R> multiSelectModel = new SimpleSelectionModel<>();
    private final Set<String> hiddenColumns = Sets.newHashSet();
    /**
     * Model indexes of the visible columns in view order; null while no column is hidden.
     */
    private List<Integer> visibleColumns;
    private final Set<Integer> editableColumns = Sets.newHashSet();
    private final Set<R> editableRows = Sets.newIdentityHashSet();

    public ColumnValueAdapter<R> getColumnValueAdapter() {
        return valueAdapter;
    }

    public void setValueAdapter(ColumnValueAdapter<R> valueAdapter) {
        this.valueAdapter = valueAdapter;
    }

    public Columns getColumns() {
        return columns;
    }

    /**
     * @return model index of the new column
     */
    public int createColumn(String name, Class type, String label) {
        int index = columns.add(name, type, label);
        checkHiddenColumns();
        return index;
    }

    public Row createRow() {
        return new Row(columns);
    }

    //------------------------------table format--------------------------------------------------

    @Override
    public int getColumnCount() {
        return getMultiSelectColumnCount() + (visibleColumns == null ? columns.size() : visibleColumns.size());
    }

    public int getRealColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        int model = viewToModel(column);
        return model == -1 ? "" : columns.get(model).title;
    }

    @Override
    public Class getColumnClass(int column) {
        if (isMultiSelectColumn(column)) {
            return Boolean.class;
        }
        int model = viewToModel(column);
        return model == -1 ? Object.class : columns.get(model).type;
    }

    /**
     * The multi-select column has no comparator, so it cannot be sorted.
     */
    @Override
    public Comparator getColumnComparator(int column) {
        return isMultiSelectColumn(column) ? null : VALUE_ORDER;
    }

    @Override
    public Object getColumnValue(R row, int column) {
        if (isMultiSelectColumn(column)) {
            return multiSelectModel.isSelected(row);
        }
        int model = viewToModel(column);
        if (row instanceof Row) {
            return ((Row) row).getValue(model);
        }
        return valueAdapter.getValue(row, columns.getName(model));
    }

    /**
     * A cell is editable when its column was made editable or its row was added with
     * addEditableRow. The multi-select column is toggled by the mouse listener, not edited.
     */
    @Override
    public boolean isEditable(R row, int column) {
        if (isMultiSelectColumn(column)) {
            return false;
        }
        int model = viewToModel(column);
        return model != -1 && (editableColumns.contains(model) || editableRows.contains(row));
    }

    @Override
    public R setColumnValue(R row, Object value, int column) {
        setValue(row, viewToModel(column), value);
        return row;
    }

    /**
     * Rows that are not Row objects need a WritableColumnValueAdapter.
     */
    public void setValue(R row, int modelColumn, Object value) {
        if (row instanceof Row) {
            ((Row) row).setValue(modelColumn, value);
        } else if (valueAdapter instanceof WritableColumnValueAdapter) {
            ((WritableColumnValueAdapter<R>) valueAdapter).setValue(row, columns.getName(modelColumn), value);
        } else {
            throw new IllegalStateException("Column value adapter is not writable, cannot set column " + columns.getName(modelColumn));
        }
    }

    /**
     * Keeps the order of rows that are not Comparable (and of Row objects, which compare equal).
     */
    @Override
    public int compare(R row1, R row2) {
        if (row1 instanceof Comparable) {
            return ((Comparable) row1).compareTo(row2);
        }
        return 0;
    }

    /** No row (nothing selected) has id 0, which no stored row has. */
    public int getId(R row) {
        if (row == null) {
            return 0;
        } else if (row instanceof Row) {
            return ((Row) row).getId();
        } else if (row instanceof HasId) {
            return ((HasId) row).getId();
        }
        throw new IllegalArgumentException("Row has no id: " + row);
    }

    //------------------------------editing-------------------------------------------------------

    public void setColumnEditable(int column, boolean editable) {
        int model = viewToModel(column);
        if (model == -1) {
            return;
        }
        if (editable) {
            editableColumns.add(model);
        } else {
            editableColumns.remove(model);
        }
    }

    public void addEditableRow(R row) {
        editableRows.add(row);
    }

    //------------------------------multiselect---------------------------------------------------

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    /**
     * Disabling also clears the selection, without firing events.
     */
    public void setMultiSelectEnabled(boolean enabled) {
        multiSelectEnabled = enabled;
        if (!enabled) {
            multiSelectModel.clearNoFire();
        }
    }

    public int getMultiSelectColumnCount() {
        return multiSelectEnabled ? 1 : 0;
    }

    public SimpleSelectionModel<R> getMultiSelectModel() {
        return multiSelectModel;
    }

    private boolean isMultiSelectColumn(int column) {
        return multiSelectEnabled && column == 0;
    }

    //------------------------------column mapping------------------------------------------------

    /**
     * @return -1 for an unknown name
     */
    public int modelIndex(String name) {
        return columns.getIndex(name);
    }

    public String nameByModelIndex(int column) {
        return columns.getName(column);
    }

    /**
     * The multi-select column has an empty name.
     */
    public String nameByViewIndex(int column) {
        int model = viewToModel(column);
        return model == -1 ? "" : columns.getName(model);
    }

    /**
     * @return -1 for a hidden or unknown column
     */
    public int modelToView(int column) {
        if (column < 0) {
            return -1;
        }
        if (visibleColumns == null) {
            return column < columns.size() ? column + getMultiSelectColumnCount() : -1;
        }
        int index = visibleColumns.indexOf(column);
        return index == -1 ? -1 : index + getMultiSelectColumnCount();
    }

    /**
     * @return -1 for the multi-select column and for indexes past the last column
     */
    public int viewToModel(int column) {
        int index = column - getMultiSelectColumnCount();
        if (index < 0) {
            return -1;
        }
        if (visibleColumns == null) {
            return index < columns.size() ? index : -1;
        }
        return index < visibleColumns.size() ? visibleColumns.get(index) : -1;
    }

    /**
     * Hides the named columns from the table model; they keep their model indexes and values.
     */
    public void hideColumns(String... names) {
        Collections.addAll(hiddenColumns, names);
        checkHiddenColumns();
    }

    /**
     * Rebuilds the column mapping from the hidden column names.
     */
    public void checkHiddenColumns() {
        if (hiddenColumns.isEmpty()) {
            visibleColumns = null;
            return;
        }
        List<Integer> visible = Lists.newArrayList();
        for (int i = 0; i < columns.size(); i++) {
            if (!hiddenColumns.contains(columns.getName(i))) {
                visible.add(i);
            }
        }
        visibleColumns = visible;
    }

    public void removeHiddenColumns() {
        hiddenColumns.clear();
        visibleColumns = null;
    }

    /**
     * Keeps the column definitions; the mapping is rebuilt by checkHiddenColumns.
     */
    public void removeColumnMappings() {
        visibleColumns = null;
    }

    public void removeColumns() {
        columns.clear();
        editableColumns.clear();
        editableRows.clear();
        visibleColumns = null;
    }
}
