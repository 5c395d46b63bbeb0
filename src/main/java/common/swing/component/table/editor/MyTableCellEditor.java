/*
 * Editor that accepts a hook to be consulted before editing stops.
 */
package common.swing.component.table.editor;

public interface MyTableCellEditor {

    void setStopCellEditingInterceptor(StopCellEditingInterceptor interceptor);

}
