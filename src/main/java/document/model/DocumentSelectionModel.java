/*
 * Keeps the set of selected documents in the order they were first selected. The LinkedHashSet
 * makes repeated selection a no-op and gives getSelected that order. Membership relies on
 * Document's equals and hashCode.
 */
package document.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Document selection model
 */
public class DocumentSelectionModel {

    private Set<Document> selected = new LinkedHashSet<Document>();

    public void select(Document document) {
        selected.add(document);
    }

    public void select(Collection<Document> documents) {
        selected.addAll(documents);
    }

    public void deselect(Document document) {
        selected.remove(document);
    }

    public void deselect(Collection<Document> documents) {
        selected.removeAll(documents);
    }

    /**
     * Toggles membership. Returns true only when the document was newly added, and false when it
     * was removed.
     */
    public boolean invert(Document document) {
        boolean inserted = false;

        if (selected.contains(document)) {
            selected.remove(document);
        } else {
            selected.add(document);
            inserted = true;
        }

        return inserted;
    }

    public void clear() {
        selected.clear();
    }

    /**
     * Returns the live internal set, not a copy, so later changes through this model show through
     * it.
     */
    public Collection<Document> getSelected() {
        return selected;
    }

    public boolean isSelected(Document document) {
        return selected.contains(document);
    }

}
