/*
 * Builds an ObjectFilter from an ObjectFilterSchema by running FilterCreator on each of its filter
 * entries, dropping entries whose path matched no field.
 */
package filter.model;

import filter.schema.FilterSchema;
import filter.schema.ObjectFilterSchema;

public class ObjectFilterCreator {

	private ObjectFilterSchema objectFilterSchema;
	
	public ObjectFilterCreator(final ObjectFilterSchema objectFilterSchema){
		this.objectFilterSchema = objectFilterSchema;
	}
	
	public ObjectFilter create(){
		ObjectFilter objectFilter = new ObjectFilter(objectFilterSchema.getName());
		for(FilterSchema filterSchema : objectFilterSchema){
			OldFilter filter = new FilterCreator(objectFilterSchema, filterSchema).create(); 
			if(filter != null) objectFilter.add(filter);
		}
		return objectFilter;
	}
	
}
