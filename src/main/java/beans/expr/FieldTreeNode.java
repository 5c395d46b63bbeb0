/*
 * Leaf of the field-chooser tree that holds one field schema and its dotted path. It shows the
 * field's view label when one exists.
 */
package beans.expr;

import common.db.schema.FieldSchema;

import config.Schema;

import view.schema.FieldView;
import view.schema.ObjectView;

public class FieldTreeNode extends TreeNode {

	private FieldSchema fs;

	public FieldTreeNode(String path, FieldSchema fs) {
		this.path = path;
		this.fs = fs;
	}

	@Override
	public String toString() {
		// Uses the view label when the owning object has a view and that view has the field;
		// otherwise it falls back to the raw field name.
		ObjectView objectView = Schema.view.get(fs.getObjectSchema());
		if (objectView != null) {
			FieldView fv = objectView.getFieldByPath(fs.getName());
			if (fv != null)
				return fv.getLabel();
			else
				return fs.getName();
		} else
			return fs.getName();
	}
}
