/*
 * Maps integer subtypes to SQL integer type names, and picks a reference column's type from the id
 * field of the first referenced object schema.
 */
package common.db.impl;

import common.db.schema.FieldSchema;
import common.db.schema.FieldSubtype;
import common.db.schema.ObjectSchema;

public class DatabaseUtils {

	public static String getIntType(FieldSubtype subtype) {
		// Any other subtype, null included, gives "int".
		String javaTypeName = "int"; 
		if (subtype == FieldSubtype.SMALLINT) {
			javaTypeName = "smallint"; 
		} else if (subtype == FieldSubtype.TINYINT) {
			javaTypeName = "tinyint";
		} else if (subtype == FieldSubtype.BIGINT) {
			javaTypeName = "bigint";
		}
		return javaTypeName;
	}
	
	public static String getReferenceType(FieldSchema field) {
		String typeName = "int";
		ObjectSchema refSO = field.getRefObject(0);
		if (refSO != null) {
			typeName = getIntType(refSO.getField("id").getSubtype());
		}
		return typeName;
	}
}
