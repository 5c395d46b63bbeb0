/*
 * Table cell editor for decimal amounts that shows zero as an empty field and trims trailing
 * fractional zeros from displayed text. It turns the typed text back into a BigDecimal. The
 * builder-style methods swap the field's document and return this, so they can be chained after
 * construction.
 */
package common.swing.component.table.editor;

import common.swing.component.field.NumberDocument;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

public class CurrencyEditor extends DefaultCellEditor {

    private static class EditorField extends JTextField {

        @Override
        public void setText(String s) {
            // Trailing zeros are stripped only when a dot is present, so "3.2500" becomes "3.25"
            // and "12.0000" becomes "12", while "120" is left alone.
            if (s.contains(".")) {
                if (s.contains(".0000")) {
                    s = s.replace(".0000", "");
                } else {
                    s = s.replaceAll("0+$", "");
                }
            }
            // A plain zero is shown as an empty field, so the user types over nothing.
            if ("0".equals(s)) {
                s = "";
            }
            super.setText(s);
        }
    }

    private EditorField numberField;

    public CurrencyEditor() {
        super(new EditorField());
        numberField = (EditorField) getComponent();
        numberField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Text of one character or less is left unselected on focus.
                if (numberField.getText().length() > 1) {
                    numberField.selectAll();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        // A single click starts editing instead of the default double click.
        setClickCountToStart(1);
    }

    public CurrencyEditor positiveNumbersOnly() {
        numberField.setDocument(NumberDocument.builder().nonNegative().build());
        return this;
    }

    public CurrencyEditor integersOnly() {
        numberField.setDocument(NumberDocument.getDefault());
        return this;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // Integer 0 and BigDecimal.ZERO open as empty text; BigDecimal.equals also compares scale,
        // so only a zero with scale 0 matches here.
        Object _value = value instanceof Integer && (Integer) value == 0 || BigDecimal.ZERO.equals(value) ? ""
                : value;
        return super.getTableCellEditorComponent(table, _value, isSelected, row, column);
    }

    @Override
    public BigDecimal getCellEditorValue() {
        Object editorValue = super.getCellEditorValue();
        // Non-string or empty editor text yields null, not zero.
        if (!(editorValue instanceof String) || "".equals(editorValue)) {
            return null;
        }
        if ("0".equals(editorValue)) {
            return BigDecimal.ZERO;
        }
        try {
            // Spaces are removed and a comma becomes a dot, so "1 234,5" parses to 1234.5; text
            // that still fails to parse returns null.
            return new BigDecimal(((String) editorValue).replace(" ", "").replace(",", "."));
        } catch (NumberFormatException ignored) {
        }
        return null;
    }
}
