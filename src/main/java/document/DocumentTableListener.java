/*
 * Callback contract through which DocumentTable reports rows it added, removed or changed.
 */
package document;

import document.model.Document;

import java.util.Collection;

public interface DocumentTableListener {

    public void rowsAdded(Collection<Document> rows);

    public void rowsRemoved(Collection<Document> rows);

    public void rowChanged(Document row, Document changed);
}
