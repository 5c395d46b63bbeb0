/*
 * Static helpers over the global DataSchema registry: prefixing object names, collecting the paths
 * a query needs for an object, and translating reference offsets between fields. An offset of -1
 * means the field does not reference the named object; transformOffset throws on it and getOffsets
 * drops it.
 */
package schema;

import com.google.common.collect.Lists;

import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import view.schema.FieldView;
import view.schema.ObjectView;

public class SchemaUtils {
	
	/**
	 * Applies the prefix to the object and to every sub-object, so calling it twice prefixes
	 * twice.
	 */
	public static void setPrefix(ObjectSchema objectSchema, String prefix) {
		objectSchema.setName(prefix + objectSchema.getName());
		for (ObjectSchema subObject : objectSchema.getAllSubObjects()) {
			subObject.setName(prefix + subObject.getName());
		}
	}
	
	/**
	 * Unions three sources into a set, so duplicates collapse: key paths for each reference target
	 * of the non-parent reference fields, display paths of foreign fields visible in document or
	 * table when a view is given, and the schema's own key paths.
	 */
	public static Set<String> getPaths(ObjectSchema schema, ObjectView view) {
		Set<String> paths = new HashSet<>();
		for (FieldSchema field : schema.getRefFieldsExcludingToParent()) {
			for (int i = 0; i < field.getRefCount(); ++i) {
				paths.addAll(field.getRefFieldKeyPaths(i));
			}
		}
		if (view != null) {
			for (FieldView field : view.getForeignFields()) {
				if (field.isVisibleInDocument() || field.isVisibleInTable()) {
					paths.addAll(field.getDisplayPaths());
				}
			}
		}		
		paths.addAll(schema.getKeyPaths());
		return paths;
	}
	
	public static int getOffset(String objectName, String fieldPath, String refObjectName) {
		return DataSchema.get(objectName).getFieldByPath(fieldPath).getOffset(refObjectName); 
	}
	
	public static int getOffset(ObjectSchema objectSchema, String fieldPath, ObjectSchema refObject) {
		return objectSchema.getFieldByPath(fieldPath).getOffset(refObject);		
	}
	
	public static boolean isCustom(String objectName) {		
		return DataSchema.get(objectName) == null || DataSchema.get(objectName).isService();		
	}
	
	public static boolean isPersistent(String objectName) {
		return DataSchema.get(objectName) != null;
	}
	
	/**
	 * Finds the object the source field references at position refSequence and returns the offset
	 * the destination field has for that object's name; a missing schema, reference or offset
	 * throws instead of returning -1.
	 */
	public static int transformOffset(int refSequence, String sourceName, String sourcePath, 
			String destName, String destPath) {
		ObjectSchema sourceSchema = DataSchema.get(sourceName);
		ObjectSchema destSchema = DataSchema.get(destName);
		if (sourceSchema == null || destSchema == null) {
			throw new RuntimeException("Object schema is not found in method SchemaUtils.transform()");
		}
		
		FieldSchema sourceField = sourceSchema.getField(sourcePath);
		ObjectSchema refObjectSchema = sourceField.getRefObject(refSequence);
		if (refObjectSchema == null) {
			throw new RuntimeException("Wrong offset.");
		}
		
		FieldSchema destField = destSchema.getField(destPath);
		int offset = destField.getOffset(refObjectSchema.getName());
		if (offset == -1) {
			throw new RuntimeException("Offset is not found in dest object.");
		}
		
		return offset;
	}
	
	/**
	 * Keeps the order of refObjectNames and omits names the field does not reference.
	 */
	public static Collection<Integer> getOffsets(String objectName, String fieldPath, String... refObjectNames) {
		Collection<Integer> result = Lists.newArrayList();
		ObjectSchema schema = DataSchema.get(objectName);
		for (String refObjectName : refObjectNames) {
			int offset = schema.getField(fieldPath).getOffset(refObjectName);
			if (offset != -1) {
				result.add(offset);
			}
		}
		return result;
	}	

}
