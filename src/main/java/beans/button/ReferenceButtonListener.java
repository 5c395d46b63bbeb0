/*
 * Callback for when a reference button takes up the document returned by its closed form.
 */
package beans.button;

import document.model.Document;

import view.schema.FieldView;

public interface ReferenceButtonListener {

	void referredDocumentChanged(FieldView fieldView, Document referredDocument);

}
