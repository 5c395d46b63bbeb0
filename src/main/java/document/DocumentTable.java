/*
 * Shows the child rows of a document's sub-object, or of a standalone document list, as a table
 * and lets the user add, edit, search for and remove rows through actions wired to the context
 * menu, keyboard shortcuts and buttons. Add and edit open forms through FormManager with this
 * table as the listener. When such a form closes, openedFormClosed sends the result to
 * handleChildRef, handleChild or handleSelected, which update the rows and notify the registered
 * DocumentTableListeners. For container objects each row only references another object, through
 * the first reference field that does not point to the parent. bindTo or copyDocumentsFrom must
 * run before any action, because they set the schema and connection the actions read.
 */
package document;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.Resources;
import common.swing.component.table.MyTable;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import config.Schema;

import core.document.DocumentLoader;

import document.model.Document;
import document.model.DocumentList;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;
import forms.OpenedFormListener;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.jdesktop.application.Action;

import util.Log;

import view.schema.FieldView;
import view.schema.ObjectView;

public class DocumentTable extends MyTable<Document> implements OpenedFormListener {

    /**
     * Schema of the rows shown here; it stays null until bindTo or copyDocumentsFrom runs, so add,
     * edit, search and remove depend on one of them having been called first.
     */
    private ObjectSchema obj;
    private Conn conn;
    /**
     * A null value means nothing is excluded; the set is only read in bindTo, so exclude must be
     * called before bindTo to have any effect.
     */
    private Set<String> excludedColumns;
    /**
     * Created lazily by addListener; while it is null the fire methods return at once.
     */
    private List<DocumentTableListener> listeners;

    /**
     * Blocks add, search and remove, but not edit.
     */
    private boolean readOnly;


    public DocumentTable() {
        installKeyboardShortCuts();
        initContextMenu();
    }


    private void initContextMenu() {
        JPopupMenu contextMenu = getContextMenu();

        contextMenu.insert(Resources.getAction("add", this), 0);
        contextMenu.insert(Resources.getAction("remove", this), 1);

        contextMenu.insert(new JSeparator(), 2);
    }


    /**
     * Only add and edit get keys; remove and search are reachable through the menu or buttons
     * only.
     */
    private void installKeyboardShortCuts() {
        installKeyboardShortcut("INSERT", "add");
        installKeyboardShortcut("ENTER", "edit");
    }


    private void installKeyboardShortcut(String key, String action) {
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), action);
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), action);
        getActionMap().put(action, Resources.getAction(action, this));
    }


    /**
     * Builds one column per table field of the sub-object's view, skipping excluded names, and
     * then applies explicit alignments in a second pass after updateStructure and the default
     * widths. Finally it loads the sub-table's documents as rows.
     */
    public void bindTo(String name, Document document, Conn conn) {
        enableMultiSelection();
        enableSelectIndication();
        setDoubleClickAction(Resources.getAction("edit", this));

        this.obj = document.getObjectSchema().getSubObject(name);
        this.conn = conn;

        ObjectView objectView = Schema.view.get(obj);

        for (FieldView fieldView : objectView.getFieldsInTable()) {
            if (isExcluded(fieldView.getName())) continue;

            createColumn(fieldView.getName(), fieldView.getViewClass(), fieldView.getLabel());
            setRelativeWidth(fieldView.getName(), fieldView.getWidth());
        }
        updateStructure();
        setDefaultFixedColumnWidths();

        for (FieldView fieldView : objectView.getFieldsInTable()) {
            if (isExcluded(fieldView.getName())) continue;
            if (fieldView.getAlign() == FieldView.Align.AUTO) continue;

            setHorizontalAlignment(fieldView.getName(), convertAlign(fieldView.getAlign()));
        }
        // Cell values come from getColumnValue, which subclasses can override.
        setColumnValueAdapter(this::getColumnValue);
        addRows(document.getTable(name).getDocuments());
    }


    protected Object getColumnValue(Document data, String columnName) {
        return data.getValueForTable(columnName);
    }


    /**
     * Unlike bindTo, this only sets the double-click action, the schema and the connection and
     * appends the rows; it creates no columns and enables no multi-selection.
     */
    public void copyDocumentsFrom(DocumentList documents, Conn conn) {
        setDoubleClickAction(Resources.getAction("edit", this));

        this.obj = documents.getObjectSchema();
        this.conn = conn;

        addRows(documents.getDocuments());
    }


    /**
     * Replaces any earlier exclusion set, and duplicate names collapse into one.
     */
    public void exclude(String... columns) {
        excludedColumns = ImmutableSet.copyOf(columns);
    }


    private boolean isExcluded(String column) {
        return excludedColumns != null && excludedColumns.contains(column);
    }


    /**
     * bindTo never passes AUTO here, and any value without its own case maps to Left.
     */
    private HorizontalAlignment convertAlign(FieldView.Align align) {
        switch (align) {
            case LEFT:
                return HorizontalAlignment.Left;
            case CENTER:
                return HorizontalAlignment.Center;
            case RIGHT:
                return HorizontalAlignment.Right;
            default:
                return HorizontalAlignment.Left;
        }
    }


    public JButton getAddButton() {
        return Swing.createButton("add", this);
    }


    public JButton getSearchButton() {
        return Swing.createButton("search", this);
    }


    public JButton getEditButton() {
        return Swing.createButton("edit", this);
    }


    public JButton getRemoveButton() {
        JButton button = Swing.createButton("remove", this);
        // Pads the label with two spaces on each side, which widens the button.
        button.setText("  " + button.getText() + "  ");

        return button;
    }


    @Action
    public void add() {
        if (readOnly) {
            return;
        }

        // A container opens the referenced object's form with id 0 and a child context holding a
        // new document, and the result returns through handleChildRef. Otherwise a new row
        // document of obj is opened directly, and the result returns through handleChild.
        if (obj.isContainer()) {
            ObjectSchema refObject = getRefObject();

            FormManager.self().openForm(
                getRefObject(),
                FormMode.FORM,
                0,
                createContextForNewDocument(refObject).setChild()
            );

        } else {
            FormManager.self().openChildDocumentForm(createNewDocument(obj), this, conn);
        }
    }


    protected FormContext createContextForNewDocument(ObjectSchema schema) {
        return new FormContext(this, conn, createNewDocument(schema));
    }


    protected Document createNewDocument(ObjectSchema schema) {
        return new Document(schema);
    }


    @Action
    public void edit() {
        Document selectedItem = getSelectedItem();

        if (selectedItem == null) {
            return;
        }
        // A container opens the referenced object by the id stored in the row's reference field.
        // Otherwise the row object itself goes to the form, so handleChild later finds it by
        // identity.
        if (obj.isContainer()) {
            FormManager.self().openForm(
                getRefObject(),
                FormMode.FORM,
                selectedItem.getInt(getRefField()),
                new FormContext(this, conn).setChild()
            );
        } else {
            FormManager.self().openChildDocumentForm(selectedItem, this, conn);
        }
    }


    @Action
    public void search() {
        if (readOnly) {
            return;
        }

        // Opens the referenced object's catalog in multi-select mode; the chosen ids come back
        // through openedFormClosed to handleSelected.
        String name = getRefObject().getName();
        FormContext context = getContextForMultiselect(name);

        FormManager.self().openForm(name, FormMode.CATALOG, context);
    }


    protected FormContext getContextForMultiselect(String objectName) {
        // Asks the catalog to return the "id" values of objectName, with this table as the context
        // owner.
        FormContext context = new FormContext(this);
        context.setMultiSelectMode();
        context.setSelectedField("id");
        context.setSelectedObject(objectName);

        return context;
    }


    @Action
    public void remove() {
        if (readOnly) {
            return;
        }

        Collection<Document> removed;

        // With multi-selection on (bindTo turns it on), every selected row goes without a
        // confirmation dialog; otherwise the single selected row goes only after the user
        // confirms.
        if (isMultiSelectEnabled()) {
            // Copied before removeSelected so that listeners still receive the removed rows.
            removed = ImmutableList.copyOf(getSelection().getSelected());
        } else {
            removed = Collections.emptyList();

            if (getSelectedItem() != null) {

                boolean yes = Dialogs.ask(
                    Resources.getText("question.remove", DocumentTable.class),
                    Resources.getText("answer.remove", DocumentTable.class),
                    Resources.getText("answer.cancel", DocumentTable.class),
                    this
                );
                if (yes) removed = ImmutableList.of(getSelectedItem());
            }
        }

        // This is empty when nothing was selected or the user cancelled; then nothing is removed
        // and no event fires.
        if (removed.isEmpty()) return;

        removeSelected();
        fireRowsRemoved(removed);
    }


    private ObjectSchema getRefObject() {
        // Takes the first reference field that does not point to the parent and that field's first
        // referenced object; if obj has no such field, next() throws NoSuchElementException.
        FieldSchema field = obj.getRefFieldsExcludingToParent().iterator().next();
        return field != null ? field.getRefObject(0) : null;
    }


    private String getRefField() {
        return obj.getRefFieldsExcludingToParent().iterator().next().getName();
    }


    @Override
    public void openedFormClosed(FormClosedEvent event) {

        // обработка дочернего документа
        if (event.getContext().isChild() && event.getDocument() != null) {

            if (obj.isContainer()) {
                handleChildRef(event.getDocument());
            } else {
                handleChild(event.getDocument());
            }

        } else if (event.getContext().getSelectedIds().size() > 0) {
            List<Integer> selectedIds = event.getContext().getSelectedIds();
            handleSelected(event.getContext().getSelectedObject(), selectedIds);
        }
    }


    /**
     * Обработка ссылающегося дочернего документа, добавленного, отредактированного в форме.
     */
    protected void handleChildRef(Document changed) {
        // The first row whose reference field equals the changed document's id is refreshed,
        // selected and reported as changed. If none matches, for example when the changed id is 42
        // and no row holds 42, a new row with reference 42 is appended, reported as added and then
        // as changed.
        boolean handled = false;
        String refField = getRefField();

        for (Document row : this) {
            if (row.getInt(refField) == changed.getId()) {
                updateRow(row);
                selectRow(row);

                fireRowChanged(row, changed);
                handled = true;
                break;
            }
        }
        if (!handled) {

            Document newRow = new Document(obj);
            newRow.setValue(refField, changed.getId());

            // Keeps the edited document on the new row under the "edited-external" parameter.
            newRow.setParam("edited-external", changed);

            addRow(newRow);
            fireRowsAdded(ImmutableList.of(newRow));

            selectRow(newRow);
            fireRowChanged(newRow, changed);

            if (!hasFocus()) {
                requestFocusInWindow();
            }
        }
    }


    /**
     * Обработка дочернего документа.
     */
    private void handleChild(Document document) {
        boolean updated = false;
        for (Document row : this) {
            // Compares by identity: edit hands the row object itself to the form, while a document
            // created by add matches no row and is appended.
            if (row == document) {
                updated = true;
                break;
            }
        }
        // Only appended rows fire rowsAdded; updated rows fire no event here.
        if (updated) {
            updateRow(document);
        } else {
            addRow(document);
            fireRowsAdded(ImmutableList.of(document));
        }
        selectRow(document);

        if (!hasFocus()) {
            requestFocusInWindow();
        }
    }


    /**
     * Обработка выбранных объектов.
     */
    private void handleSelected(ObjectSchema schema, List<Integer> selectedIds) {
        ObjectSchema refObject = getRefObject();

        // Schemas are compared by reference, and selections from any other object are ignored.
        if (schema != refObject) {
            return;
        }
        Swing.showWaitCursor(this);
        try {
            String fieldName = getRefField();

            // Reference ids already in the table, so that a selected object is not added twice.
            Set<Integer> existed = Sets.newHashSetWithExpectedSize(getRowCount());
            for (Document row : this) {
                existed.add(row.getInt(fieldName));
            }
            Collection<Document> selected = new DocumentLoader(conn).load(refObject, selectedIds);
            // Restores the catalog's selection order, which the loader result need not keep.
            selected = orderDocuments(selected, selectedIds);

            List<Document> added = Lists.newArrayList();

            for (Document document : selected) {
                if (existed.contains(document.getId())) continue;

                Document newDocument = new Document(obj);
                newDocument.setValue(fieldName, document.getId());

                // Copies the loaded document's fields and paths under the reference field's name,
                // so that with a reference field named "ref" the field "name" is stored at the
                // path "ref.name".
                for (String name : document.getFields().keySet()) {
                    newDocument.setPathValue(fieldName + "." + name, document.getValue(name));
                }
                for (String name : document.getPaths().keySet()) {
                    newDocument.setPathValue(fieldName + "." + name, document.getPathValue(name));
                }
                added.add(newDocument);
            }
            if (added.size() > 0) {
                addRows(added);
                fireRowsAdded(ImmutableList.copyOf(added));

                // Selects the last added row, which is the last one in selection order.
                selectRow(added.get(added.size() - 1));
                if (!hasFocus()) requestFocusInWindow();
            }
        } catch (SQLException e) {
            Log.write(e);
        } finally {
            Swing.showDefaultCursor(this);
        }
    }


    private List<Document> orderDocuments(Collection<Document> documents, List<Integer> ids) {
        // Maps each id to its position; for ids [7, 3], 7 maps to 0 and 3 maps to 1, so document 3
        // sorts after document 7. The result is a new sorted list.
        Map<Integer, Integer> indexes = Maps.newHashMapWithExpectedSize(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            indexes.put(ids.get(i), i);
        }
        return Ordering.<Document>from(
            (first, second) -> {
                return indexes.get(first.getId()) - indexes.get(second.getId());
            }
        ).sortedCopy(documents);
    }


    public void addListener(DocumentTableListener listener) {
        // The list is created on first use with room for one listener.
        if (listeners == null) {
            listeners = Lists.newArrayListWithExpectedSize(1);
        }
        listeners.add(listener);
    }


    public void fireRowsAdded(Collection<Document> rows) {
        // Empty collections are not reported, and the same guard applies to fireRowsRemoved.
        if (listeners == null || rows.isEmpty()) return;
        for (DocumentTableListener listener : listeners) {
            listener.rowsAdded(rows);
        }
    }


    public void fireRowChanged(Document row, Document changed) {
        // A null row is not reported, while a null changed document is passed on.
        if (listeners == null || row == null) return;
        for (DocumentTableListener listener : listeners) {
            listener.rowChanged(row, changed);
        }
    }


    public void fireRowsRemoved(Collection<Document> rows) {
        if (listeners == null || rows.isEmpty()) return;
        for (DocumentTableListener listener : listeners) {
            listener.rowsRemoved(rows);
        }
    }


    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
