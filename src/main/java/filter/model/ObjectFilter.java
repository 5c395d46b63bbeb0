/*
 * Ordered set of filters belonging to one data object, which it identifies by the object schema's
 * name. add stamps each filter with that object's schema. Filters can be looked up by name, merged
 * in by path with copyValuesOrAdd, and notified together through fireFiltersChanged.
 */
package filter.model;

import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ObjectFilter implements Iterable<OldFilter> {

	protected String name;

	/**
	 * Keeps insertion order; add does not reject a second filter with the same path.
	 */
	private List<OldFilter> filters = new ArrayList<OldFilter>();
	private ObjectSchema objectSchema;

	public ObjectFilter(ObjectSchema objectSchema) {
		// Goes through the name, so the schema used is whatever DataSchema.get returns for it.
		this(objectSchema.getName());
	}

	public ObjectFilter(ObjectSchema objectSchema, Collection<OldFilter> filters) {
		this(objectSchema);
		addAll(filters);
	}

	public ObjectFilter(ObjectSchema objectSchema, OldFilter... filters) {
		this(objectSchema, Arrays.asList(filters));
	}

	public ObjectFilter(String name) {
		this.name = name;
		this.objectSchema = DataSchema.get(name);
	}

	public String getName() {
		return name;
	}

	public List<OldFilter> get() {
		return filters;
	}

	public boolean areClear() {
		// An empty list counts as clear.
		boolean res = true;
		for (OldFilter filter : filters) {
			if (!filter.isClear()) {
				res = false;
				break;
			}
		}
		return res;
	}

	public void add(OldFilter filter) {
		// Overwrites any schema the filter already had with the one registered under this object's
		// name.
		filter.setObjectSchema(DataSchema.get(name));
		filters.add(filter);
	}

	public void add(OldFilter[] filters) {
		for (OldFilter filter : filters) {
			this.add(filter);
		}
	}

	public OldFilter get(String filterName) {
		for (OldFilter filter : filters) {
			// The first filter with a matching name wins; the method returns null when none
			// matches.
			if (filter.getName().equals(filterName)) {
				return filter;
			}
		}
		return null;
	}

	public void addAll(Collection<OldFilter> filters){
		for(OldFilter filter : filters){
			add(filter);
		}
	}
	
	public void clear(){
		this.filters.clear();
	}
	
	public Iterator<OldFilter> iterator(){
		return this.filters.iterator();
	}

	public ObjectSchema getObjectSchema(){
		return objectSchema;
	}
	
	public void copyValuesOrAdd(Collection<OldFilter> filters){
		for (OldFilter filter : filters) {
			// Identity comparison; filters built for another object schema are skipped.
			if (filter.getObjectSchema() == getObjectSchema()) {
				int filterIndx = -1;
				for (int i=0; i < this.filters.size(); i++) {
					// The first existing filter with an equal path is the target.
					if (filter.getPath().equals(this.filters.get(i).getPath())) {
						filterIndx = i;
						break;
					}
				}
				if (filterIndx == -1) {
					// An unmatched filter is added itself, not a copy, and gets this object's
					// schema.
					this.add(filter);
				}else{
					// copyValueFrom also takes over the weak and negative flags, while the
					// incoming filter object is not kept.
					this.filters.get(filterIndx).copyValueFrom(filter); //Если найден такой path, значением фильтра становится значение фильтра с таким же path
				}
			}
		}
	}

	public void fireFiltersChanged(){
		for(OldFilter f : filters){
			// Each filter reports this ObjectFilter as the event source.
			f.fireFilterChanged(this);
		}
	}
	
}
