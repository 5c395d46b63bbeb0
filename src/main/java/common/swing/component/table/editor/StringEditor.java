/*
 * Text-field cell editor that starts on a single click and selects all text on focus. An optional
 * interceptor can veto stopping the edit. The focus listener is kept in a field so
 * disableSelectAll can later remove it.
 */
package common.swing.component.table.editor;

import common.swing.component.table.renderer.RendererUtils;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class StringEditor extends DefaultCellEditor implements TableCellEditor, MyTableCellEditor {

    private StopCellEditingInterceptor stopCellEditingInterceptor;
    /**
     * Held so the same listener instance can be removed in disableSelectAll.
     */
    private FocusListener focusListener;

    public StringEditor() {
        super(new JTextField());
        JTextField editorField = (JTextField) editorComponent;
        // The field gets the shared left-margin border from RendererUtils.
        editorField.setBorder(RendererUtils.focusedLeftMarginBorder);
        focusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                editorField.selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        };
        editorField.addFocusListener(focusListener);
        this.setClickCountToStart(1);
    }

    @Override
    public boolean stopCellEditing() {
        // Short-circuit order matters: when the interceptor returns false, super.stopCellEditing
        // is never called, so editing stays open and this method returns false; with no
        // interceptor, stopping proceeds normally.
        return (stopCellEditingInterceptor == null || stopCellEditingInterceptor.commitCellEditing(getCellEditorValue())) && super.stopCellEditing();
    }

    @Override
    public void setStopCellEditingInterceptor(StopCellEditingInterceptor interceptor) {
        this.stopCellEditingInterceptor = interceptor;
    }

    /**
     * After removal, focusing the field no longer selects its text; calling this again removes
     * nothing further.
     */
    public void disableSelectAll() {
        if (focusListener != null)
            ((JTextField) getComponent()).removeFocusListener(focusListener);
    }
}
