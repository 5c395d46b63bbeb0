/*
 * Builds, recursively and entirely inside its constructor, the tree of fields and nested objects
 * reachable from one object schema. A field with a view becomes a child ObjectTreeNode when it is
 * a reference that may be followed, and a FieldTreeNode leaf otherwise. Sub-objects become child
 * object nodes as well. Paths are dotted from the root. The ascendants set, copied for each
 * branch, stops cycles by never revisiting an object already on the current path.
 */
package beans.expr;

import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import config.Schema;

import java.util.HashSet;
import java.util.Set;

import view.schema.FieldView;
import view.schema.ObjectView;

public class ObjectTreeNode extends TreeNode {

	protected ObjectSchema objectSchema;
	private String fieldLabel;

	public ObjectTreeNode(String path, ObjectSchema object, String fieldLabel,
			Set<ObjectSchema> ascendants, boolean visual) {
		this.path = path;
		this.objectSchema = object;
		this.fieldLabel = fieldLabel;
		// The set passed in is changed here; children get copies, so sibling branches do not block
		// each other.
		ascendants.add(object);
		for (FieldSchema fs : object.getFields()) {
			FieldView fv = getFieldView(fs);
			// Fields that have no view are left out of the tree.
			if (fv != null) {
				String fieldPath = "".equals(path) ? fs.getName() : path + "." + fs.getName();
				// A reference is followed only when four things hold. It is not a parent
				// reference, or it is one on a top object. Its target is not already on the path.
				// Its target is not named "users". Any other field becomes a leaf.
				if (fs.isReference()
						&& (!fs.isRefToParent() || (fs.isRefToParent() && object.isTop()))
						&& !ascendants.contains(fs.getRefObject(0))
						&& !"users".equals(fs.getRefObjectName(0)))
					add(new ObjectTreeNode(fieldPath, fs.getRefObject(0), fv.getLabel(), new HashSet<ObjectSchema>(ascendants), visual));
				else {
					// A leaf that refers to users points at the user's name, so "author" becomes
					// "author.name".
					if ("users".equals(fs.getRefObjectName(0)))
						fieldPath += ".name";
					add(new FieldTreeNode(fieldPath, fs));
				}
			}
		}

		// Outside visual mode, an object with no shown fields still offers its name field as a
		// single leaf.
		if (!visual && getChildCount() == 0 && object.hasFieldByPath("name")) {
			String fieldPath = "".equals(path) ? "name" : path + ".name";
			add(new FieldTreeNode(fieldPath, object.getFieldByPath("name")));
		}

		// Sub-objects come after the fields and are labelled with their view's plural name; ones
		// already on the path are skipped.
		for (ObjectSchema os : object.getSubObjects()) {
			ObjectView ov = Schema.view.get(os);
			if (!ascendants.contains(os)) {
				String nodePath = "".equals(path) ? os.getName() : path + "." + os.getName();
				add(new ObjectTreeNode(nodePath, os, ov.getPluralName(), new HashSet<ObjectSchema>(ascendants), visual));
			}
		}
	}

	public FieldView getFieldView(FieldSchema fs) {
		FieldView fv = null;
		// Gives null when the object has no view or its view lacks the field.
		ObjectView ov = Schema.view.get(fs.getObjectSchema(), false);
		if (ov != null)
			fv = ov.getFieldByPath(fs.getName());
		return fv;
	}

	@Override
	public String toString() {
		// A node reached through a field shows that field's label; the root and sub-object nodes
		// fall back to the singular view name or the schema name.
		if (fieldLabel != null)
			return fieldLabel;
		else
			return Schema.view.get(objectSchema) != null ? Schema.view.get(
					objectSchema).getSingularName() : objectSchema.getName();
	}
}
