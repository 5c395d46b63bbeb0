/*
 * Holds named values for an owner object in a hash map, where a later setValue with the same name
 * replaces the earlier value.
 */
package common.forms;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A {@code Context} stores values by keys that are defined by {@code String}s.
 */
public class Context {

    private Map<String, Object> values = Maps.newHashMap();

    private final Object owner;

	public Context(Object owner) {
		this.owner = owner;
	}

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    public void addParam(String name) {
        // Registers the name with a null value, so containsParam is true while getValue still
        // returns null.
        values.put(name, null);
    }

    public boolean containsParam(String name) {
        return values.containsKey(name);
    }
    
    public Object getValue(String name) {
        return values.get(name);
    }
    
    public String getString(String name) {
    	Object v = getValue(name);
    	if (v == null) return "";
    	return String.valueOf(v);
    }
    
    public int getInt(String name) {
		Object v = getValue(name);
		// Only Integer values convert, so a stored string such as "5" yields 0.
		return (v instanceof Integer) ? (Integer) v: 0;
	}

	public Object getOwner() {
		return this.owner;
	}

}
