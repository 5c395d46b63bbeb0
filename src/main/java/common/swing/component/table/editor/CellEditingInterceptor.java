/*
 * Single-method callback that receives a row of type R, a column name and a value, and returns a
 * boolean.
 */
package common.swing.component.table.editor;

@FunctionalInterface
public interface CellEditingInterceptor<R> {
    boolean commitCellEditing(R row, String column, Object value);
}
