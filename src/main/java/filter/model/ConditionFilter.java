/*
 * Filter around a raw condition string, which ObjectPath.handleCondition turns into SQL; a null
 * condition means the filter is clear. The path-and-int constructors build text such as "[path] =
 * 5", with the path in brackets.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;

public class ConditionFilter extends OldFilter {
	private String condition;
	
	public ConditionFilter(String condition) {
		this.condition = condition;
	}
	
	public ConditionFilter(String condition, boolean weak) {
		this.condition = condition;
		setWeak(weak);
	}
	
    public ConditionFilter(String path, int integer) {
        this("[" + path + "] = " + integer);
    }
    
	public ConditionFilter(String path, int integer, boolean weak) {
		this(path, integer);
		this.setWeak(weak);
	}

	@Override
	public boolean isClear() {
		return this.condition == null;
	}

	@Override
	public void clear() {
		this.condition = null;
	}

	@Override
	public void setValue(Object value) {
		// String.valueOf turns a null argument into the text "null", so this never makes the
		// filter clear; use clear() for that.
		condition = String.valueOf(value);
	}
	
	@Override
	public Object getValue() {
		return condition;
	}

	@Override
	public String getCondition(ObjectPath objectPath, Conn conn) {
		return objectPath.handleCondition(condition, conn);
	}
	
	@Override
	public OldFilter clone() {
		// Only the condition goes through the constructor; the rest is copied by
		// copyPersistentFields.
		ConditionFilter clone = new ConditionFilter(condition);
		
		copyPersistentFields(clone);
		
		return clone;
	}
}
