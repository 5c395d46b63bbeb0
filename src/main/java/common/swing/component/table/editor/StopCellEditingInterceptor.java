/*
 * Hook given the current editor value that returns a boolean verdict on committing it.
 */
package common.swing.component.table.editor;

@FunctionalInterface
public interface StopCellEditingInterceptor {

    boolean commitCellEditing(Object value);

}
