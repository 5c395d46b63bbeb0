/*
 * Adapts either a single document or a list of documents into a datasource. In single mode, values
 * are read from the document, or from overrides set with setValue, and tables become cached child
 * datasources. In list mode, each document is wrapped, and lookups go to the element the last
 * created iterator is positioned on. iterator() replaces that stored iterator on each call, so
 * value lookups in list mode depend on which iterator was made last.
 */
package report.model;

import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import document.model.Document;
import document.model.DocumentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocumentDatasource extends Datasource {

    protected Document document;
    /**
     * Set only by the list constructors; used when document is null.
     */
    protected List<Datasource> datasources;

    private ObjectSchema objectSchema;
    /**
     * Overrides that take precedence over document values, consulted only when a document is set.
     */
    private Map<String, Object> values = new HashMap<String, Object>();
    /**
     * Cache of child datasources by single-node key, so each table is wrapped once.
     */
    protected Map<String, Datasource> subDatasources = new HashMap<String, Datasource>();
    private DatasourceIterator iterator;

    public DocumentDatasource() {
    }

    public DocumentDatasource(Document doc) {
        document = doc;
        objectSchema = doc.getObjectSchema();
    }

    public DocumentDatasource(DocumentList list) {
        datasources = new ArrayList<Datasource>();
        for (Document doc : list) {
            datasources.add(new DocumentDatasource(doc));
        }
        objectSchema = list.getObjectSchema();
    }

    public DocumentDatasource(Collection<Document> collection) {
        datasources = new ArrayList<Datasource>();
        for (Document doc : collection) {
            datasources.add(new DocumentDatasource(doc));
        }
        // The schema is taken from the first document, or left null for an empty collection.
        objectSchema = collection.isEmpty() ? null : collection.iterator().next().getObjectSchema();
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object getValue(String path) {
        Object value = null;
        if (document != null) {
            // containsKey is checked rather than the value, so an override explicitly set to null
            // still wins.
            value = values.containsKey(path) ? values.get(path) : getValue(document, path);
        } else if (iterator != null) {
            Datasource current = iterator.getCurrent();
            if (current != null) {
                value = current.getValue(path);
            }
        }

        return value;
    }


    /**
     * Reads a known path first, falling back to the raw path map entry when the resolved value is
     * null. An unknown single node is read as a field, with "id" mapped to the document id. An
     * unknown multi-node path yields null.
     */
    private Object getValue(Document doc, String path) {
        Object value = null;
        if (doc != null) {
            if (doc.getPaths().containsKey(path)) {
                value = doc.getPathValue(path);
                if (value == null) {
                    value = doc.getPaths().get(path);
                }
            } else if (PathUtils.isSingleNode(path)) {
                if ("id".equals(path)) {
                    value = doc.getId();
                } else {
                    value = doc.getValue(path);
                }
            }
        }
        return value;
    }

    @Override
    public boolean hasSub(String key) {
        return subDatasources.containsKey(key);
    }

    @Override
    public Datasource getDatasource(String path) {
        Datasource datasource = null;
        if (PathUtils.isSingleNode(path)) {
            datasource = subDatasources.get(path);
            if (datasource == null) {
                if (document != null) {
                    if (document.getTable(path) != null) {
                        datasource = createDocumentTableDatasource(document.getTable(path));
                        subDatasources.put(path, datasource);
                    }
                } else if (iterator != null) {
                    Datasource current = iterator.getCurrent();
                    if (current != null) {
                        datasource = current.getDatasource(path);
                    }
                }
            }
        } else {
            // Resolves all but the last node one at a time; for a three-node path, the first two
            // nodes are looked up in turn, then the last node is looked up on the result. A
            // missing step yields null.
            String remainingPath = path;
            Datasource ds = this;
            while (!PathUtils.isSingleNode(remainingPath) && ds != null) {
                String nodePath = PathUtils.firstNode(remainingPath);
                remainingPath = PathUtils.subpathWithoutFirst(remainingPath);
                ds = ds.getDatasource(nodePath);
            }
            datasource = ds != null ? ds.getDatasource(remainingPath) : null;
        }
        return datasource;
    }

    /**
     * Overridable hook for how table children are wrapped.
     */
    protected DocumentDatasource createDocumentTableDatasource(DocumentList list) {
        return new DocumentDatasource(list);
    }

    @Override
    public int getCount() {
        if (document != null) {
            return 1;
        } else if (datasources != null) {
            // Yields 1 if at least one element passes the filters, otherwise 0. Calling iterator()
            // here also replaces the stored iterator that getValue reads from.
            return iterator().hasNext() ? 1 : 0;
        } else {
            return 0;
        }
    }

    @Override
    public ObjectSchema getObjectSchema() {
        return objectSchema;
    }

    @Override
    public Iterator<Datasource> iterator() {
        // In single mode, iterates over this object alone, so the inherited filters apply to it.
        iterator = new DatasourceIterator(document != null ? Arrays.<Datasource>asList(this) : datasources, filters);
        return iterator;
    }

    public void setDocument(Document doc) {
        this.document = doc;
    }
}
