/*
 * Declares five callbacks: adding, changing, added, changed, and removal of a collection of
 * documents.
 */
package document.model;

import java.util.Collection;

public interface ChangeListener {
	public void documentAdding(Document document);
	public void documentChanging(Document document);
	public void documentAdded(Document document);
	public void documentChanged(Document document);
	public void documentsRemoved(Collection<Document> documents);
}
