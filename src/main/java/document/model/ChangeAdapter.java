/*
 * Implements every ChangeListener callback as a no-op, so a subclass can override only the
 * document events it needs.
 */
package document.model;

import java.util.Collection;

public class ChangeAdapter implements ChangeListener {

	@Override
	public void documentAdding(Document document) {
		// empty
	}

	@Override
	public void documentChanging(Document document) {
		// empty

	}

	@Override
	public void documentAdded(Document document) {
		// empty
	}

	@Override
	public void documentChanged(Document document) {
		// empty
	}

	@Override
	public void documentsRemoved(Collection<Document> documents) {
		// empty
	}

}
