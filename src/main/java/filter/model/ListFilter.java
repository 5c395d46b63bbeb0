/*
 * Single-value reference filter holding one referenced object id. It emits "column=id", or
 * "column<>id" when negative. When the field may point to several object types and the value
 * arrived as a ComplexReference, it also restricts the selector column to the code of that object
 * type.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import schema.SchemaUtils;

public class ListFilter extends OldFilter {
	/**
	 * Both null and Integer.MAX_VALUE count as no selection.
	 */
	protected Integer value = null;
	/**
	 * Set only from a ComplexReference; getCondition uses it to compute the selector code.
	 */
	private ObjectSchema refObject;

	public ListFilter(String path, Integer value, boolean negative) {
		this.path = path;
		this.value = value;
		this.negative = negative;
	}

	public ListFilter(String path, boolean negative) {
		this(path, null, negative);
	}

	public ListFilter(String path) {
		this(path, null, false);
	}

	public ListFilter(String path, int value) {
		this(path, value, false);
	}

	@Override
	public boolean isClear() {
		return this.value == null || this.value.equals(Integer.MAX_VALUE);
	}

	@Override
	public void clear() {
		this.value = null;
	}

	@Override
	public void setValue(Object newValue) {
		// Values of any other type are ignored and leave the filter unchanged; an Integer replaces
		// only the id and leaves refObject as it was.
		if (newValue instanceof Integer) {
			this.value = (Integer) newValue;
		} else if (newValue instanceof ComplexReference) {
			this.value = ((ComplexReference)newValue).value;
			this.refObject = ((ComplexReference)newValue).refObject;
		} else if (newValue == null) {
			this.value = null;
		}
	}

	@Override
	public Integer getValue() {
		return this.value;
	}

	@Override
	public String getCondition(ObjectPath objectPath, Conn conn) {
		// Needs objectSchema to be set, which FilterCreator and ObjectFilter.add both do.
		FieldSchema fs = objectSchema.getFieldByPath(path);
		StringBuilder res = new StringBuilder();
		// Example: column c, value 5 and negative=true give "c<>5"; a null value makes quoteValue
		// throw, so this is for non-clear filters.
		res.append(objectPath.getField(this.path, conn)).append(negative ? "<>" : "=").append(quoteValue(this.value));
		if(fs != null && fs.getRefCount() > 1 && refObject != null){ //TODO: Обработать случай, когда список объектов принимает значения нескольких ref, но какие из них уже заданы ? (нужно хранить список ref, а не один, а фильтр выбора держать в определенном состоянии до установки нужного объекта)
			String selFieldName = fs.getSelector();
			// The code is the position of refObject among the reference targets of this field
			// within the object that owns it; the selector column sits beside the reference field,
			// under the same parent path.
			int code = SchemaUtils.getOffset(PathUtils.lastButOneObject(objectSchema, path), fs.getName(), refObject);
			res.append(" and ").append(objectPath.getField(PathUtils.append(PathUtils.subpathWithoutLast(path), selFieldName), conn)).append(" = ").append(code);
		}
		return res.toString();
	}

	@Override
	public String toString() {
		String result = super.toString();
		if (!isClear()) {
			if (this.negative) {
				// Prefixes the Russian word for "not" before the id when the filter is negative.
				result += "не ";
			}
			result += String.valueOf(this.value);
		}
		return result;
	}

	@Override
	public OldFilter clone() {
		// The clone carries path, id and negation; copyPersistentFields adds the shared fields.
		ListFilter newFilter = new ListFilter(path, value, negative);
		copyPersistentFields(newFilter);
		return newFilter;
	}
}
