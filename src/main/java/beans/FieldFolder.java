/*
 * Keeps a reference selector and a document table in step for one reference field. With zero or
 * one row the selector edits the first row directly; with more rows the selector is hidden and a
 * bold label lists the referenced names. The expand action opens a folder window over the whole
 * table, and when that window closes update() refreshes the controls. The listener gets the
 * current IDs after each change. attach must run first, since it supplies the controls, table and
 * connection.
 */
package beans;

import beans.field.ReferenceField;

import com.google.common.collect.ImmutableList;

import common.base.util.StringUtils;
import common.db.Conn;
import common.swing.util.Swing;

import document.model.Document;
import document.model.DocumentList;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;
import forms.OpenedFormListener;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdesktop.application.Action;

import common.base.IdName;

import validation.ChangeEvent;
import validation.ChangeListener;

/**
 * Field folder.
 *
 * To set filter, use setFilter() method.
 * Filter values are passed every time the folder window is opened.
 */
public class FieldFolder implements OpenedFormListener {

    private JButton expandButton = Swing.createButton("expand", this);
    private ReferenceField control;
    private JLabel multipleLabel;

    private DocumentList table;
    private String singleLabelText;
    private String multipleLabelText;
    private JLabel label;
    private String field;
    private List<IdName> topItems;
    private Conn conn;
    /**
     * Set while update() copies the table into the selector, so the selector's change event does
     * not write the same value back into the table.
     */
    private boolean tableLock;
    private Listener listener;
    private String filterField;
    private int filterValue;

    public JButton getExpandButton() {
        return expandButton;
    }

    public void attach(String field, JLabel label, ReferenceField control,
            JLabel multipleLabel, DocumentList table, String singleLabelText,
            String multipleLabelText, List<IdName> topItems, Conn conn) {
        this.field = field;
        this.label = label;
        this.control = control;
        this.multipleLabel = multipleLabel;
        this.table = table;
        this.singleLabelText = singleLabelText;
        this.multipleLabelText = multipleLabelText;
        this.topItems = topItems;
        this.conn = conn;

        Swing.clipVertically(expandButton, (JComponent) control);
        Swing.bold(multipleLabel);

        control.addChangeListener(new ChangeListener() {
            @Override
            public void controlValueChanged(ChangeEvent e) {
                changeTable();
            }
        });
        update();
    }

    private void changeTable() {
        if (tableLock) {
            return;
        }

        // Clearing the selector empties the whole table, including any extra rows.
        if (control.isClear()) {
            table.removeAll();
            fireChanged(Collections.<Integer> emptyList());
        } else {
            // An empty table gets a new row named after the table so the chosen ID has a place to
            // go; only row 0 is ever written from the selector.
            if (table.isEmpty()) {
                table.add(new Document(table.getName()));
            }
            int id = control.getID();
            table.getDocument(0).updateValue(field, id, conn);
            fireChanged(ImmutableList.of(id));
        }
    }

    private void update() {
        // Single mode covers both zero and one row.
        boolean single = table.size() <= 1;

        ((JComponent) control).setVisible(single);
        multipleLabel.setVisible(!single);
        label.setText(single ? singleLabelText : multipleLabelText);

        List<Integer> list = Collections.emptyList();
        if (single) {
            try {
                tableLock = true;
                if (table.isEmpty()) {
                    control.clear();
                } else {
                    int id = table.getDocument(0).getInt(field);
                    control.setID(id);
                    list = ImmutableList.of(id);
                }
            } finally {
                // The lock is released in finally, so an exception from setID or clear cannot
                // leave the selector unable to edit the table.
                tableLock = false;
            }
        } else {
            StringBuilder sb = new StringBuilder();
            // Each row's referenced name is read through the field's .name path and joined into
            // both the label text and its tooltip.
            for (Document doc : table) {
                StringUtils.comma(sb);
                sb.append(doc.getString(field + ".name"));
            }
            multipleLabel.setText(sb.toString());
            multipleLabel.setToolTipText(sb.toString());
            // In multiple mode the IDs are every row's value for the field.
            list = ImmutableList.copyOf(table.getInts(field));
        }
        // Notifies even when nothing changed, so listeners are called on each attach and on each
        // close of the folder window.
        fireChanged(list);
    }

    private void fireChanged(List<Integer> list) {
        if (listener != null) {
            listener.changed(list);
        }
    }

    @Action
    public void expand() {
        FormContext context = new FormContext(this, conn);
        context.setParam("table", table);
        // The catalog is the first referenced object name of the field in the table's schema.
        context.setParam("catalog", table.getObjectSchema().getField(field)
                .getRefObjectName(0));
        // Filter parameters are passed only while a filter field is set; removeFilter clears only
        // the field name, and the old value is then ignored.
        if (filterField != null) {
            context.setParam("filter-field", filterField);
            context.setParam("filter-value", filterValue);
        }
        context.setParam("topItems", topItems);

        // The window receives the table itself and may change its rows; the controls show those
        // changes only after update() runs when the window closes.
        FormManager.self.openForm("field_folder_window", FormMode.FORM, 0, context);
    }

    @Override
    public void openedFormClosed(FormClosedEvent e) {
        update();
    }

    public void setListener(Listener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener;
    }

    public void setFilter(String filterField, int filterValue) {
        this.filterField = filterField;
        this.filterValue = filterValue;
    }

    public void removeFilter() {
        this.filterField = null;
    }

    public interface Listener {
        void changed(Collection<Integer> ids);
    }
}
