/*
 * Reference filter over several ids, emitting "column in list" or "column not in list". It is
 * clear exactly when its id list is empty, and setValue replaces the whole list on every call.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import util.sql.SQL;

public class MultiSelectListFilter extends OldFilter {

	/**
	 * Never null; the constructor copies the given list into it instead of keeping the caller's
	 * list.
	 */
	private List<Integer> values = new ArrayList<Integer>();
	
	public MultiSelectListFilter(String path, List<Integer> values, boolean negative){
		this.path = path;
		if(values != null) this.values.addAll(values);
		this.negative = negative;
	}
	
	public MultiSelectListFilter(String path, List<Integer> values){
		this(path, values, false);
	}
	
	@Override
	public boolean isClear() {
		return values.size() == 0;
	}

	@Override
	public void clear() {
		this.values.clear();
	}

	@Override
	public void setValue(Object value) {
		// The list is emptied first, so a Collection is added as is with duplicates kept and
		// elements unchecked. A single Integer becomes a one-element list, and null or any other
		// type leaves the list empty.
		this.values.clear();
		if(value instanceof Collection<?>){
			this.values.addAll((Collection<Integer>)value);
		}else if(value instanceof Integer && !this.values.contains((Integer)value)){
			this.values.add((Integer)value);
		}
	}

	@Override
	public List<Integer> getValue() {
		// Returns the live list, so changes made by the caller change the filter.
		return this.values;
	}

	@Override
	public String getCondition(ObjectPath objectPath, Conn conn) {
		String name = objectPath.getField(path, conn);
		// With negative=true the fragment reads "column not in " followed by the list text that
		// SQL.getList builds.
		return name + (negative ? " not" : "") + " in " + SQL.getList(values);
	}

	@Override
	public OldFilter clone() {
		// The constructor copies values, so the clone's list is independent; negative is restored
		// by copyPersistentFields.
		MultiSelectListFilter newFilter = new MultiSelectListFilter(path, values);
		copyPersistentFields(newFilter);
		return newFilter;
	}	
	
}
