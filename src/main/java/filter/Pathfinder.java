/*
 * Depth-first walk over an object schema's reference fields and sub-objects that reports, through
 * the abstract found callback, each path from the root to an object whose name is in the
 * searchable set. Paths start with the root name and add ".field" per reference or ".name" per
 * sub-object. A field with several targets adds ":target". visitedObjects, seeded by the
 * constructor, stops reference targets from being walked again.
 */
package filter;

import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Pathfinder {
	private ObjectSchema objectSchema;
	/**
	 * Package-private and filled during the walk; names in it are skipped as reference targets,
	 * and it is not reset between calls to search.
	 */
	List<String> visitedObjects = new ArrayList<String>();
	private Set<String> searchableRefObjects;

	public abstract void found(String refObject, String path);

	public Pathfinder(Collection<String> searchableRefObjects, ObjectSchema objectSchema, Collection<String> addVisitedObjects) {
		this.searchableRefObjects = new HashSet<String>(searchableRefObjects);
		this.objectSchema = objectSchema;

		if (addVisitedObjects != null)
			this.visitedObjects.addAll(addVisitedObjects);
	}

	public void search() {
		search(objectSchema, objectSchema.getName());
	}

	public void search(ObjectSchema schema, String path) {
		for (FieldSchema field : schema.getRefFieldsExcludingToParent()) {
			for (ObjectSchema refObject : field.getRefObjects()) {
				if (!visitedObjects.contains(refObject.getName())) {
					// A field "owner" with targets Person and Org gives ".owner:Person" and
					// ".owner:Org"; a field with one target gives just ".owner".
					String fieldSuffix = field.getRefObjects().size() == 1 ? "" : ":" + refObject.getName();
					
					// A match is reported before descending, so references beyond a matched object
					// are still searched.
					if (searchableRefObjects.contains(refObject.getName()))
						found(refObject.getName(), path + "." + field.getName() + fieldSuffix);
					
					search(refObject, path + "." + field.getName() + fieldSuffix);
					visitedObjects.add(refObject.getName());
				}
			}
		}
		
		// Sub-objects are walked without checking the visited list.
		for (ObjectSchema subObject: schema.getSubObjects()) {
			search(subObject, path + "." + subObject.getName());
			visitedObjects.add(subObject.getName());
		}
	}
}
