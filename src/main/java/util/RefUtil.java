package util;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.sql.SQLException;

/**
 * Resolves a reference value written as text (e.g. a filter value in a view XML) to the id of the
 * referenced row.
 */
public class RefUtil {

	/**
	 * The value is the referenced object's primary key: an id as it is, or another key (such as
	 * "name") looked up in the referenced table. A value that matches no row gives 0, which
	 * matches nothing either.
	 */
	public static int unref(ObjectSchema objectSchema, String path, String value, Conn conn) {
		FieldSchema field = objectSchema.getFieldByPath(path);
		ObjectSchema refObject = field.getRefObject(0);
		String keyField = refObject.getPrimaryKeyField();
		if ("id".equals(keyField)) {
			return Integer.parseInt(value.trim());
		}
		SqlSelect select = new SqlSelect(refObject.getName(), conn);
		select.select("id");
		select.condition(keyField, value);
		try {
			return select.getInt("id");
		} catch (SQLException e) {
			Log.write(e);
			return 0;
		}
	}
}
