/*
 * Puts a number of leading selection columns in front of the document table's own columns and
 * shifts every other column index right by that count. When the framework supports multi-select, a
 * cell in a leading column shows and sets whether that row's document is in the selection model
 * for that column. These cells use Select values. Other cells go to the parent model with the
 * offset taken off. A checkbox edit also repaints the row and tells the framework about one SELECT
 * or DESELECT event for that document.
 */
package document.model;

import beans.Select;
import beans.tf.TableFramework;

import java.util.Arrays;

public class SelectableDocumentTableModel extends DocumentTableModel {
    /**
     * Gives the select column count, the multi-select flag, the selection model for each column
     * and selection events. It is read on every call, so no column count is cached here.
     */
    protected DocumentTableFramework tf;

    public SelectableDocumentTableModel(DocumentTableFramework tf) {
        super(tf.getViewManager());
        this.tf = tf;
        this.setTable(tf.getTable());
    }

    @Override
    public int getColumnCount() {
        // Example: 5 document columns and 1 select column give 6. Column 0 is then the select
        // column, and column 3 goes to parent column 2.
        return super.getColumnCount() + tf.getSelectColumnCount();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Select columns are always editable, whatever the multi-select flag says. Other columns
        // ask the parent with the offset taken off.
        return columnIndex<tf.getSelectColumnCount() || super.isCellEditable(rowIndex,columnIndex-tf.getSelectColumnCount());
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex<tf.getSelectColumnCount() && tf.supportsMultiSelect()){
            // Accepts a Select value, where only ACTIVATED counts as selected, or a Boolean. Any
            // other value, null included, leaves b false and deselects.
            boolean b = false;
            if (aValue instanceof Select){
                b = ((Select)aValue)==Select.ACTIVATED;
            }else if (aValue instanceof Boolean){
                b = (Boolean)aValue;
            }
            if (b) {
                tf.getSelectionModel(columnIndex).select(getDocument(rowIndex));
            } else {
                tf.getSelectionModel(columnIndex).deselect(getDocument(rowIndex));
            }
            // Repaints the edited row, then reports the one affected document to selection
            // listeners.
            fireTableRowsUpdated(rowIndex, rowIndex);
            tf.fireSelectionChanged(b? TableFramework.SelectionType.SELECT: TableFramework.SelectionType.DESELECT, Arrays.asList(getDocument(rowIndex)));
        } else {
            super.setValueAt(aValue,rowIndex,columnIndex-tf.getSelectColumnCount());
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex<tf.getSelectColumnCount() && tf.supportsMultiSelect()){
            return tf.getSelectionModel(columnIndex).isSelected(tf.getDocumentTable().getDocument(rowIndex))?Select.ACTIVATED:Select.DEACTIVATED;
        } else {
            return super.getValueAt(rowIndex,vm.columnIndex(columnIndex-tf.getSelectColumnCount()));
        }
    }

    public Class getColumnClass(int columnIndex) {
        return tf.supportsMultiSelect() && columnIndex<tf.getSelectColumnCount()?Select.class:super.getColumnClass(columnIndex-tf.getSelectColumnCount());
    }

    public String getColumnName(int column) {
        // Select columns get a single-space header, so they show no title.
        return tf.supportsMultiSelect() && column<tf.getSelectColumnCount()?" ":super.getColumnName(column-tf.getSelectColumnCount());
    }
}
