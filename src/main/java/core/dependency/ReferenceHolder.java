/*
 * Collects references per object schema in two multimaps: top-level row ids, which remove() can
 * strip again, and direct field references kept as ReferenceInfo. isEmpty() is true only when both
 * multimaps are empty.
 */
package core.dependency;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import common.db.schema.ObjectSchema;

import java.util.Collection;

public class ReferenceHolder {

	/** Multimap<ObjectSchema, RowId> */
	private Multimap<ObjectSchema, Integer> topRefs;

	/** Multimap<ObjectSchema, ReferenceInfo> */
	private Multimap<ObjectSchema, ReferenceInfo> directRefs;

	public ReferenceHolder() {
		topRefs = HashMultimap.create();
		directRefs = HashMultimap.create();
	}

	public void addTop(ObjectSchema schema, int id) {
		topRefs.put(schema, id);
	}

	public void addTop(ObjectSchema schema, Collection< Integer> ids) {
		topRefs.putAll(schema, ids);
	}

	public void addDirect(ObjectSchema dependent, int objectId, String field, int referenceId) {
		directRefs.put(dependent, new ReferenceInfo(objectId, field, referenceId));
	}

	/**
	 * Touches only topRefs; direct references stay as they were.
	 */
	public void remove(ObjectSchema schema, Collection< Integer> refs) {
		for (int id : refs) {
			topRefs.remove(schema, id);
		}
	}

	public Multimap<ObjectSchema, Integer> getTopRefs() {
		return topRefs;
	}

	public Multimap<ObjectSchema, ReferenceInfo> getDirectRefs() {
		return directRefs;
	}

	public boolean notEmpty() {
		return !isEmpty();
	}

	public boolean isEmpty() {
		return topRefs.isEmpty() && directRefs.isEmpty();
	}
}
