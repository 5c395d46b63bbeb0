/*
 * A live view over another DocumentList with only the documents that pass a DocumentTableFilter
 * or, without one, whose int field equals a fixed value. Matches are cached in filteredDocuments,
 * which filter() rebuilds in source order. Reads use that cache, while add, replace and remove go
 * to the source list and then refilter. Only the field/value constructor registers as a listener,
 * so only that form refilters on outside changes; otherwise filter() must be called by hand.
 */
package document.model;

import java.util.ArrayList;
import java.util.List;

import view.schema.ObjectView;

/**
 * Filtered collection of source collection of documents.
 */
public class FilteredDocumentTable extends DocumentList implements DocumentTableListener {

    protected DocumentList table;
    protected DocumentTableFilter filter;
    protected String field;
    protected int value;
    private List<Document> filteredDocuments = new ArrayList<Document>();

    public FilteredDocumentTable(DocumentList table, String field, int value) {
        super(table.getObjectSchema());
        this.table = table;
        this.field = field;
        this.value = value;

        // This registration is what keeps this view current when the source list changes through
        // other callers.
        table.addListener(this);

        filter();
    }

    public FilteredDocumentTable(DocumentList table, DocumentTableFilter filter) {
        super(table.getObjectSchema());
        this.table = table;
        this.filter = filter;

        filter();
    }

    @Override
    public String getName() {
        return table.getName();
    }

    @Override
    public ObjectView getObjectView() {
        return table.getObjectView();
    }

    public void filter() {
        filteredDocuments.clear();

        for (Document doc : table.getDocuments()) {
            // A filter object takes precedence; field and value are used only when it is null.
            if (filter != null) {

                if (filter.matches(doc)) {
                    filteredDocuments.add(doc);
                }
            } else if (doc.getInt(field) == value) {
                filteredDocuments.add(doc);
            }
        }
    }

    @Override
    public List<Document> getDocuments() {
        // Returns the internal list, so callers see it replaced in place on the next filter().
        return filteredDocuments;
    }

    @Override
    public Document getDocument(int row) {
        return getDocuments().get(row);
    }

    @Override
    public int size() {
        return getDocuments().size();
    }

    @Override
    public boolean isEmpty() {
        return getDocuments().isEmpty();
    }

    @Override
    public void add(Document doc) {
        // A document added here shows in this view only if it matches the filter.
        table.add(doc);

        filter();
    }

    @Override
    public Document replace(Document insertedDocument) {
        Document oldDocument = table.replace(insertedDocument);

        filter();

        return oldDocument;
    }

    @Override
    public void remove(Document doc) {
        table.remove(doc);

        filter();
    }

    @Override
    public void documentTableChanged(DocumentTableChangeEvent e) {
        filter();
    }
}
