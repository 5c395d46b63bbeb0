package document.model;

import common.db.Conn;
import common.db.impl.ObjectPath;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import filter.model.ObjectFilter;
import filter.model.OldFilter;
import filter.model.ValueFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.sql.OldSQLSelectBuilder;

import view.schema.FieldView;
import view.schema.ObjectView;

/**
 * Document query builder.
 */
public class DocumentQueryBuilder {

    /**
     * Schema whose rows are selected; also the table the select builder is created for.
     */
    private ObjectSchema obj;
    private ObjectSchema root;
    private ObjectView objView;
    private OldSQLSelectBuilder b;
    private Object rootIDs;
    private Map<String, List<String>> additionalPaths;
    private Map<String, List<OldFilter>> filters;
    private boolean wasInited;
    private boolean useDistinct;
    private boolean minimalLoading;
    private boolean tableLoading;

    /**
     * Creates new DocumentQueryBuilder.
     *
     * @param obj - object schema
     * @param objView - object view
     * @param conn - current conn
     * @param rootIDs - root IDs (single ID, collection of IDs or null)
     * @param minimalLoading - select only own fields and keys (no external paths, references or foreign fields)
     */
    public DocumentQueryBuilder(ObjectSchema obj, ObjectView objView, Conn conn, Object rootIDs, boolean minimalLoading) {
        this.obj = obj;
        this.objView = objView;
        this.rootIDs = rootIDs;
        this.minimalLoading = minimalLoading;
        // The select builder is created once here, so each builder instance yields a single query.
        b = new OldSQLSelectBuilder(obj, conn);
    }

    public void setAdditionalPaths(Map<String, List<String>> additionalPaths) {
        this.additionalPaths = additionalPaths;
    }

    public void setFilters(Map<String, List<OldFilter>> filters) {
        this.filters = filters;
    }

    public void setUseDistinct(boolean useDistinct) {
        this.useDistinct = useDistinct;
    }

    /**
     * Initialize query.
     */
    public void init() {
        // Set first so a later getSQLSelectBuilder() does not run init() again and add the columns
        // twice.
        wasInited = true;

        // Apply "DISTINCT" keyword.
        if (useDistinct) {
            b.distinct();
        }

        // Add fields.
        if (!minimalLoading)
            b.select(getExternalPaths("", obj));

        for (FieldSchema field : obj.getFields()) {
            b.select(field.getName());
        }

        if (!minimalLoading) {

            // Add sub references.
            for (FieldSchema field : obj.getRefFieldsExcludingToParent()) {
                b.select(field.getRefFieldKeyPaths(0));
            }
        }

        // Add object keys
        b.select(obj.getKeyPaths());

        // Extra paths are keyed by object name; other objects' entries in the map are ignored.
        if (additionalPaths != null && additionalPaths.containsKey(obj.getName())) {
            b.select(additionalPaths.get(obj.getName()));
        }

        // Add foreign fields from view.
        if (!minimalLoading && objView != null) {
            for (FieldView field : objView.getForeignFields()) {
                // Table loading also pulls foreign fields that are visible only in the table.
                if (field.isVisibleInDocument() || (tableLoading && field.isVisibleInTable()))
                    b.select(field.getDisplayPaths());
            }

            b.select(objView.getOrderByPaths());
        }

        String refName;

        // Get fields name that have reference to root.
        if (root != null) {

            // When the object is its own root, only a direct sub-object filters by its parent
            // reference; otherwise it filters by its own id.
            if (root == obj) {

                // Check whether obj is direct sub-object of the root object.
                boolean directSubObject = false;
                for (ObjectSchema item : root.getDirectSubObjects()) {
                    if (item == obj) {
                        directSubObject = true;
                        break;
                    }
                }

                refName = directSubObject ? obj.getFieldReferring(root.getName()) : "id";

            } else {
                // May return null, in which case no filter and no ordering are added at all.
                refName = ObjectPath.findPathBetweenObjects(obj, root);
            }
        } else {
            refName = "id"; // Find all objects in collection.
        }

        // A null reference name leaves the query unfiltered, so it returns every row.
        if (refName != null) {

            // Add refs.
            ObjectFilter refFilter = new ObjectFilter(obj);

            // A null rootIDs adds no ID condition; only the supplied filters apply.
            if (rootIDs != null) {
                refFilter.add(new ValueFilter(refName, rootIDs));
            }

            if (filters != null && filters.containsKey(obj.getName())) {
                refFilter.addAll(filters.get(obj.getName()));
            }

            b.setFilters(refFilter);

            // If root object is a top object with no sub-objects,
            // order list using the view's order fields.
            // In other case order list using the reference.
            if ("id".equals(refName) && obj.isTop() && obj.getSubObjects().size() == 0 && objView != null) {
                b.orderBy(objView.getOrderByPaths());
                b.orderByDesc(objView.getOrderByDescPaths());
            } else {
                b.orderBy(refName);
            }

            // Order nested objects.
            if (refName.contains(".")) {
                String parentRefName = refName;
                do {
                    parentRefName = parentRefName.substring(0, parentRefName.lastIndexOf("."));
                    b.orderBy(parentRefName);
                } while (parentRefName.contains("."));
            }

            // Ordering by id last gives a stable order among rows sharing the same reference.
            if (!"id".equals(refName))
                b.orderBy("id");
        }
    }

    /**
     * Sets the root object for reference subtree.
     *
     * @param root
     */
    public void setRoot(ObjectSchema root) {
        this.root = root;
    }

    /**
     * Lists the id, the fields and, for global objects, the key paths under the prefix; for
     * transient or global objects only.
     */
    private List<String> getExternalPaths(String namePrefix, ObjectSchema obj) {
        List<String> externalPaths = new ArrayList<String>();
        if (!"".equals(namePrefix)) {
            if (obj.isTransient() || obj.isGlobal()) {
                externalPaths.add(namePrefix + "." + "id");
                for (FieldSchema fld : obj.getFields()) {
                    if (!"id".equals(fld.getName()))
                        externalPaths.add(namePrefix + "." + fld.getName());
                }
            }

            if (obj.isGlobal()) {
                for (String k : obj.getKeyPaths()) {
                    externalPaths.add(namePrefix + "." + k);
                }
            }
        }

        return externalPaths;
    }

    String getSQL() {
        return getSQLSelectBuilder().getStatement();
    }

    /**
     * Runs init() lazily when it has not been called, so setters must be applied before the first
     * call.
     */
    OldSQLSelectBuilder getSQLSelectBuilder() {
        if (!wasInited) {
            init();
        }
        return b;
    }

    public void setTableLoading(boolean tableLoading) {
        this.tableLoading = tableLoading;
    }

}
