/*
 * Builds one filter from a filter schema entry. The constructor looks up the object schema by name
 * and picks a concrete filter class from the type of the field at the entry's path. It then stamps
 * the entry's name, the object schema and the filter schema onto the result, and create() returns
 * it. Date and datetime fields get a DateIntervalFilter and boolean fields a BooleanFilter.
 * Reference fields get a LookupFilter or ListFilter, or a MultiSelectListFilter for multi-select;
 * every other type gets a ValueFilter. Each filter starts with no value, and the result is null
 * when the path resolves to no field.
 */
package filter.model;

import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import filter.schema.FilterSchema;
import filter.schema.ObjectFilterSchema;

public class FilterCreator {

	/**
	 * Computed once by the constructor; it stays null when the path matches no field, so callers
	 * of create() must check for null, as ObjectFilterCreator does.
	 */
	OldFilter result;
	
	public OldFilter create(){
		return result;
	}
	
	public FilterCreator(final ObjectFilterSchema objectFilterSchema, final FilterSchema schema){
		ObjectSchema object = DataSchema.get(objectFilterSchema.getName());
		// The negative and multi-select flags come from named schema options, while lookup comes
		// from useLookup().
		result = createFilter(object, schema.getPath(), schema.hasOption("negative"), schema.hasOption("multi-select"), schema.useLookup());
		// Guard needed because createFilter returns null for a path with no field.
		if(result != null){
			result.setName(schema.getName());
			result.setObjectSchema(object);
			result.setFilterSchema(schema);
		}
	}
	
	/**
	 * Shorthand for a positive, single-select filter without lookup.
	 */
	public static OldFilter createFilter(ObjectSchema objectSchema, final String path) {
		return createFilter(objectSchema, path, false, false, false);
	}
	
	/**
	 * Создает единичный OldFilter, определяя его тип по типу данных, соответствующему пути
	 */
	public static OldFilter createFilter(ObjectSchema objectSchema, final String path, 
			final boolean negative, final boolean multiSelect, final boolean lookup) {
		OldFilter filter = null;
		// A null type means the path resolved to no field; the method then skips construction and
		// returns null.
		FieldType pathType = getFieldType(objectSchema, path);
		if (pathType != null) {
			if (pathType == FieldType.DATE || pathType == FieldType.DATETIME) {
				filter = new DateIntervalFilter(path, null, null, negative);
			} else
				if (pathType == FieldType.BOOLEAN) {
					filter = new BooleanFilter(path, null, negative);
				} else
					if (pathType == FieldType.REFERENCE && !multiSelect) {
						if(lookup){
							filter = new LookupFilter(path, null, negative);
						}else{
							filter = new ListFilter(path, null, negative);
						}
					} else
						if (pathType == FieldType.REFERENCE && multiSelect) {
							filter = new MultiSelectListFilter(path, null, negative);
						}else{
							// Fallback for every other type, including string and text, whose SQL
							// form ValueFilter chooses per field type.
							filter = new ValueFilter(path, null, negative);
						}
			// The schema is needed by getCondition and toString to resolve the path.
			filter.setObjectSchema(objectSchema);
		}
		return filter;
	}
	
	private static FieldType getFieldType(ObjectSchema objectSchema, final String path) {
		// The "IncludingSubs" lookup lets the path reach into sub-objects; a null result is passed
		// on as a null type.
		FieldSchema fs = objectSchema.getFieldByPathIncludingSubs(path);
		if (fs != null) {
			return fs.getType();
		}
		return null;
	}

}
