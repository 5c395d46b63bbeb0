/*
 * Gathers from one ObjectView the fields shown in the document or in its table, and one
 * TableViewManager for each sub-object the access manager lets the user view. It then serves them
 * by name, in schema order.
 */
package document;

import access.OldAccessManager;

import beans.tf.TableViewManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import view.schema.FieldView;
import view.schema.ObjectView;

public class DocumentViewManager {

    private ObjectView objectView;

    /**
     * LinkedHashMap keeps schema order for getFields and getTables; a repeated name overwrites the
     * earlier value but keeps its original position.
     */
    private Map<String, FieldView> fields = new LinkedHashMap<String, FieldView>();
    private Map<String, TableViewManager> tables = new LinkedHashMap<String, TableViewManager>();

    private String singularName;
    private String name;

    public DocumentViewManager(ObjectView objectView) {
        this.objectView = objectView;

        name = objectView.getName();
        singularName = objectView.getSingularName();

        for (FieldView fieldView : objectView.getFields()) {
            // Fields hidden in both the document and the table are skipped.
            if (!fieldView.isVisibleInDocument() && !fieldView.isVisibleInTable()) continue;
            fields.put(fieldView.getName(), fieldView);
        }

        for (ObjectView subobjectView : objectView.getSubObjects()) {
            if (OldAccessManager.self().canView(subobjectView.getName())) {
                tables.put(subobjectView.getName(), new TableViewManager(subobjectView));
            }
        }
    }

    public FieldView getFieldView(String fieldName) {
        return fields.get(fieldName);
    }

    /**
     * Looks the path up in the whole view, so it can find fields that getFieldView does not hold.
     */
    public FieldView getFieldByPath(String path) {
        return objectView != null ? objectView.getFieldByPath(path) : null;
    }

    public Collection<FieldView> getFields() {
        return fields.values();
    }

    public String getSingularName() {
        return singularName;
    }

    public Collection<TableViewManager> getTables() {
        return tables.values();
    }

    public String getName() {
        return name;
    }

    public boolean containsSubtable(String name) {
        return tables.containsKey(name);
    }
}
