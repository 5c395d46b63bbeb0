/*
 * checkOffset is true when the field has exactly one reference, or when the document's selector
 * field equals the given id.
 */
package core.duplicate;

import common.db.schema.FieldSchema;

import document.model.Document;

public class Duplicate {

	protected boolean checkOffset(Document experience, FieldSchema fieldSchema, int id) {
		return fieldSchema.getRefCount() == 1 || fieldSchema.getSelector() != null && experience.getInt(fieldSchema.getSelector()) == id;
	}
}
