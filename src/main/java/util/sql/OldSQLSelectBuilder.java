/*
 * Builds SQL selects for an object schema whose where clause also carries filter objects. Filters
 * are held in an ObjectFilter. As they are set or added, they are walked recursively so that every
 * path they need is registered in the inherited objectPath: weak ones through add, the others
 * through addInner. When the statement is rendered, createWherePart appends one bracketed,
 * and-joined condition for each non-clear filter.
 */
package util.sql;

import common.db.Conn;
import common.db.impl.SqlSelectBuilder;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import filter.model.ComplexFilter;
import filter.model.ConditionFilter;
import filter.model.ObjectFilter;
import filter.model.OldFilter;
import filter.model.PathFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public final class OldSQLSelectBuilder extends SqlSelectBuilder {
	
	/**
	 * Null until setFilters or filter is called, and again after reset; getFilters and
	 * createWherePart treat null as having no filters.
	 */
	private ObjectFilter filter;
	
	public OldSQLSelectBuilder(String object, Conn conn) {			
		this(DataSchema.get(object), conn);
	}
	
	public OldSQLSelectBuilder(String object, Conn conn, DataSchema dataSchema) {			
		this(dataSchema.getObject(object), conn, dataSchema);
	}
	
	public OldSQLSelectBuilder(ObjectSchema os, Conn conn) {
		this(os, conn, DataSchema.self());
	}
	
	private OldSQLSelectBuilder(ObjectSchema os, Conn conn, DataSchema schema) {
		super(os, conn, schema);
	}

	public void setFilters(ObjectFilter filter) {
		this.filter = filter;
		addFiltersRecursively(filter.get());
	}
	
	/**
	 * Descends into ComplexFilters. A non-clear ConditionFilter's value is cast to String and
	 * passed with its weak flag to extractPathsAndAdd; any other non-clear filter registers its
	 * own path.
	 */
	private void addFiltersRecursively(Collection<OldFilter> filters) {
		for (OldFilter f : filters) {
			if (f instanceof ComplexFilter) {
				addFiltersRecursively(((ComplexFilter)f).getFilters());
			} else {
				if (!f.isClear()) {
					if (f instanceof ConditionFilter) {
						String refObject = (String)f.getValue();
						boolean weak = f.isWeak();
						
						extractPathsAndAdd(refObject, weak);						
					} else {
						if (f.isWeak()) {
							objectPath.add(f.getPath());
						} else {
							objectPath.addInner(f.getPath());
						}
					}
				}
			}
			
			// Sits outside the isClear check, so a PathFilter's second path is registered even
			// when the filter is clear.
			if (f instanceof PathFilter) {
				if (f.isWeak()) {
					objectPath.add(((PathFilter)f).getPath2());
				} else {
					objectPath.addInner(((PathFilter)f).getPath2());
				}
			}
		}
	}

	/**
	 * Appends to the existing ObjectFilter or creates one on objectSchema, then registers paths
	 * only for the newly given filters.
	 */
	public void filter(Collection<OldFilter> filters) {
		if (filter != null) {
			filter.addAll(filters);
		} else {
			filter = new ObjectFilter(objectSchema, filters);
		}
		addFiltersRecursively(filters);
	}
	
	public void filter(OldFilter... filters) {
		filter(Arrays.asList(filters));
	}
	
	public ObjectFilter getObjectFilter() {
		return filter;
	}
	
	public Collection<OldFilter> getFilters() {
		return filter != null ? filter.get() : new ArrayList<OldFilter>(0);
	}
	
	protected void createWherePart(StringBuilder s, Collection<Object> param) {
		super.createWherePart(s, param);
		if (filter != null && !filter.areClear()) {
			// Makes sure a where clause exists before the and-joined conditions; the text check
			// avoids adding a second "where 1=1" when s already contains one.
			if (!s.toString().contains("where 1=1")) {
				s.append(" \nwhere 1=1");
			}
		}
		if (filter != null && !filter.areClear()) {
			for (OldFilter f : filter) {
				if (!f.isClear()) {
					s.append("\n and ( ");
					s.append(f.getCondition(objectPath, conn));
					s.append(" )");
				}
			}
		}
	}
	
	/**
	 * Drops the filters, so the next filter call starts a new ObjectFilter.
	 */
	public void reset() {
		super.reset();
		filter = null;
	}
}
