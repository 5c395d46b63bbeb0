/*
 * Shows a filter as a single text field whose trimmed text becomes the filter value, with the
 * field's input locale taken from the schema view of the filtered field. Every caret move rewrites
 * the value, Enter without modifiers applies all filters of the owning window, and change notices
 * from other senders overwrite the text.
 */
package filter.view;

import beans.field.TextField;

import common.base.util.Locales;
import common.db.schema.FieldSchema;
import common.swing.component.field.LocaleSupporting;

import config.Schema;

import filter.model.OldFilter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import view.schema.FieldView;
import view.schema.ObjectView;

public class ValueFilterView extends FilterView implements ActionListener {
    private TextField textField = new TextField();

    /**
     * Only an exactly empty string maps to null; text of spaces is not empty, so "  " is stored as
     * "" after trim, while " abc " is stored as "abc".
     */
    private void setFilterValue() {
        if (!textField.getText().equals(""))
            filter.setValue(textField.getText().trim());
        else
            filter.setValue(null);
    }

    public ValueFilterView(OldFilter filter) {
        super(filter);
        textField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                setFilterValue();
            }
        });
        // The locale is set only when the field, its object view and its field view all resolve; a
        // locale string of "ru" selects Russian and any other value selects English.
        FieldSchema fieldSchema = filter.getObjectSchema().getFieldByPath(filter.getPath());
        if (null != fieldSchema) {
            ObjectView objectView = Schema.view.get(fieldSchema.getObjectSchema());
            if (null != objectView) {
                FieldView fieldView = objectView.getFieldByPath(fieldSchema.getName());
                if (null != fieldView && textField instanceof LocaleSupporting) {
                    ((LocaleSupporting) textField).setMyLocale("ru".equals(fieldView.getLocaleAsString()) ? Locales.RU : Locales.EN);
                }
            }
        }
    }

    @Override
    public void setObjectFilterView(ObjectFilterView objectFilterView) {
        super.setObjectFilterView(objectFilterView);
        // The listener reads objectFilterView when a key is pressed, so it relies on the
        // attachment made just above.
        textField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0)
                    ValueFilterView.this.objectFilterView.applyFilters();
            }
        });
    }

    public void filterChanged(Object sender, Object filterValue) {
        // Notices this view sent itself are ignored, so typing is not overwritten by its own value
        // echoed back.
        if (sender == this) return;
        if (filterValue != null)
            textField.setText(filterValue.toString());
        else
            textField.setText(null);
    }

    public Object getControl() {
        return textField;
    }

    @Override
    public Component getControlView() {
        return textField;
    }

    public void dropFilter() {
        textField.setText(null);
        setFilterValue();
        // Firing with this view as sender lets the filter's other listeners refresh while this
        // view's own filterChanged skips the notice.
        filter.fireFilterChanged(ValueFilterView.this);
    }

    public void actionPerformed(ActionEvent e) {
        setFilterValue();
    }

}
