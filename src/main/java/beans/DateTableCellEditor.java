/*
 * Edits date cells of a JTable with a DateField. The editor is loaded from the cell value, and
 * each change in the field ends editing at once. The last non-null date chosen is the value
 * written back to the cell.
 */
package beans;

import beans.field.DateField;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import validation.ChangeEvent;
import validation.ChangeListener;

/** Date table cell editor. */
public class DateTableCellEditor extends AbstractCellEditor implements TableCellEditor {
    private Date currentDate;
    private DateField cal;
    protected int clickCountToStart = 1;

    public DateTableCellEditor() {
        cal = new DateField();
        cal.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
        cal.addChangeListener(new ChangeListener() {
            @Override
            public void controlValueChanged(ChangeEvent e) {
                // A cleared field leaves currentDate as it was, so the cell keeps its earlier
                // value; editing stops either way.
                if (cal.getDate() != null) {
                    currentDate = cal.getDate();
                }
                fireEditingStopped();
            }
        });
    }

    @Override
    public Object getCellEditorValue() {
        return currentDate;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // null value shows current date in the editor
        currentDate = (Date) value;
        cal.setJavaDate(currentDate != null ? currentDate : new Date(System.currentTimeMillis()));
        return cal;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // Mouse starts need at least clickCountToStart clicks, one by default; keyboard and other
        // starts always begin editing.
        if (anEvent instanceof MouseEvent) {
            return ((MouseEvent) anEvent).getClickCount() >= clickCountToStart;
        }
        return true;
    }

    public void setClickCountToStart(int clickCountToStart) {
        this.clickCountToStart = clickCountToStart;
    }

    public int getClickCountToStart() {
        return this.clickCountToStart;
    }
}
