/*
 * Filter on a yes/no field stored as "Y" or "N". A null flag means the filter is clear, and
 * negative inverts the flag both in the SQL condition and in the display text.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;

public class BooleanFilter extends OldFilter {
	protected Boolean flag = null;
	
	public BooleanFilter(String path, Boolean flag, boolean negative) {
		this.path = path;
		this.flag = flag;
		this.negative = negative;
	}
	
	public BooleanFilter(String path, Boolean flag) {
		this(path, flag, false);
	}
	
	public BooleanFilter(String path) {
		this(path, null, false);
	}

	@Override
	public boolean isClear() {
		return flag == null;
	}
	
	@Override
	public void clear() {
		flag = null;
	}

	@Override
	public void setValue(Object value) {
		this.flag = (Boolean) value;
	}
	
	@Override
	public Object getValue() {
		return flag;
	}
	
	@Override
	public String getCondition(ObjectPath objectPath, Conn conn) {
		StringBuilder sql = new StringBuilder();
		
		String bpath = objectPath.getField(path, conn);
		// Unboxing needs a non-null flag, so check isClear before calling; ComplexFilter skips
		// clear children.
		boolean value = flag;
		
		if (negative)
			value = !value;
		
		sql.append("(");
		// A true value gives "(col is not null and col = Y)" and a false value gives "(col is null
		// or col = N)", with Y and N passed through quoteValue, so rows with a null column count
		// as no.
		if (value)
			sql.append(bpath).append(" is not null and ");
		else
			sql.append(bpath).append(" is null or ");
		
		sql.append(bpath).append(" = ").append(quoteValue((value ? "Y" : "N")));
		sql.append(")");
		
		return sql.toString();
	}
	
	@Override
	public String toString() {
		String value = super.toString();
		if (!isClear()) {
			boolean _flag = flag;
			
			if (negative) _flag = !_flag;
			
			// Appends a bold ДА or НЕТ to the base text, after negation is applied.
			value = value + ((_flag) ? "<b>ДА</b>" : "<b>НЕТ</b>");
		}
		
		return value;
	}

	@Override
	public OldFilter clone() {
		BooleanFilter clone = new BooleanFilter(path, flag);
		
		copyPersistentFields(clone);
		
		return clone;
	}
}
