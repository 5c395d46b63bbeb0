/*
 * Hook that converts one result-set column into the value cached for a row.
 */
package beans.tf;

import common.db.SimpleResultSet;

public interface LoadHandler {
	Object getValue(SimpleResultSet rs, int columnIndex, String columnName);
}
