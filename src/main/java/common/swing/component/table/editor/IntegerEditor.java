/*
 * Table cell editor for whole numbers that opens a zero cell empty and selects longer text when it
 * gets focus. It turns the typed text back into an Integer, falling back to 0.
 */
package common.swing.component.table.editor;

import beans.field.NumberField;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

public class IntegerEditor extends DefaultCellEditor {

    /**
     * Static, so every IntegerEditor shares this one field, and each constructor call adds another
     * focus listener to it.
     */
    private static NumberField numberField = new NumberField();

    public IntegerEditor() {
        super(numberField);
        numberField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (numberField.getText().length() > 1) {
                    numberField.selectAll();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        setClickCountToStart(1);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // Only an Integer zero is blanked; any other value is passed to the default editor as is.
        Object _value = value instanceof Integer && (Integer) value == 0 ? "" : value;
        return super.getTableCellEditorComponent(table, _value, isSelected, row, column);
    }

    @Override
    public Integer getCellEditorValue() {
        Object editorValue = super.getCellEditorValue();
        // Non-string text and "0" both map to 0.
        if (!(editorValue instanceof String) || "0".equals(editorValue)) {
            return 0;
        }
        try {
            // Empty or unparseable text, such as "12a", lands in the catch and also returns 0, so
            // a cleared cell commits as 0.
            return Integer.parseInt((String) editorValue);
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }
}
