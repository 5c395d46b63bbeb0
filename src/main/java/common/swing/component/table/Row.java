/*
 * Table row that stores cell values by position and can resolve column names through a Columns. It
 * also keeps a separate key-value store for values not shown as columns, and an integer id. Typed
 * getters other than getDate and getDate2 turn a missing or wrongly typed value into a default
 * such as 0, false, an empty string or BigDecimal.ZERO.
 */
package common.swing.component.table;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.swing.component.table.model.Columns;
import common.swing.component.table.model.IRow;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Row implements Comparable<Row>, IRow {
	protected List<Object> values;
	protected Map<String, Object> invisibleValues;
	private Columns columns;
	private int id;

	public Row(int initialSize) {
		values = Lists.newArrayListWithExpectedSize(initialSize);
	}

	public Row(Columns columns) {
		this.columns = columns;
		values = Lists.newArrayList();
	}

	public Row(Columns columns, int initialSize) {
		this.columns = columns;
		values = Lists.newArrayListWithExpectedSize(initialSize);
	}

	/**
	 * Requires a constructor that takes Columns; without one it throws a RuntimeException.
	 */
	public void setValue(String name, Object value) {
		checkNamedColumnsSupport();
		setValue(columns.getIndex(name), value);
	}

	/**
	 * The first value is kept in an immutable singleton map. The next call copies it into a
	 * HashMap before putting, since the singleton rejects changes.
	 */
	public void setInvisibleValue(String key, Object value) {
		if (invisibleValues == null) {
			invisibleValues = Collections.singletonMap(key, value);
		} else {
			if (invisibleValues.size() == 1) {
				invisibleValues = Maps.newHashMap(invisibleValues);
			}
			invisibleValues.put(key, value);
		}
	}

	/**
	 * Grows the list with nulls up to index first: with two values, setValue(4, x) adds nulls at
	 * 2, 3 and 4 and then replaces slot 4.
	 */
	public void setValue(int index, Object value) {
		for (int i = values.size(); i <= index; i++) {
			values.add(null);
		}
		values.set(index, value);
	}

	private void checkNamedColumnsSupport() {
		if (columns == null) {
			throw new RuntimeException("Named columns are not supported.");
		}
	}

	public Object getValue(String name) {
		return getValue(indexOf(name));
	}

	public Object getInvisibleValue(String key) {
		return invisibleValues != null ? invisibleValues.get(key) : null;
	}

	@Override
	public Object getValue(int index) {
		// Out-of-range indexes, including -1, read as null rather than throwing.
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public void add(Object value) {
		values.add(value);
	}

	public String getString(String name) {
		Object val = getValue(name);
		return val == null ? "" : String.valueOf(val);
	}

	public BigDecimal getCurrency(String name) {
		Object val = getValue(name);
		return val instanceof BigDecimal ? (BigDecimal) val : BigDecimal.ZERO;
	}

	public int indexOf(String name) {
		checkNamedColumnsSupport();
		return columns.getIndex(name);
	}
	
	public int getInvisibleInt(String key) {
        Object value = getInvisibleValue(key);
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }
	
	public String getInvisibleString(String key) {
        Object value = getInvisibleValue(key);
        return value == null ? "" : String.valueOf(value);
    }
	
	public boolean getInvisibleBoolean(String key) {
        Object value = getInvisibleValue(key);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
    }
	
	public BigDecimal getInvisibleCurrency(String key) {
        Object value = getInvisibleValue(key);
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

	/**
	 * Casts directly, so a value of another type throws ClassCastException; null passes through.
	 */
	public Date getDate(String name) {
        return (Date) getValue(name);
    }

    /**
     * Accepts either date type, converts a java.util.Date, and returns null for anything else.
     */
    public common.date.Date getDate2(String name) {
        Object value = getValue(name);
        if (value instanceof common.date.Date) {
            return (common.date.Date) value;
        } else if (value instanceof Date) {
            return common.date.Date.of((Date) value);
        }
        return null;
    }
	
	public boolean getBoolean(String name) {
        Object val = getValue(name);
        return val instanceof Boolean ? ((Boolean) val).booleanValue() : false;
    }
	
	@Override
	public int compareTo(Row r2) {
		return 0;
	}

	public int getInt(String name) {
        Object value = getValue(name);
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

	public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns false instead of throwing when the row has no Columns.
     */
    public boolean hasField(String name) {
        return columns != null && columns.hasName(name);
    }

}
