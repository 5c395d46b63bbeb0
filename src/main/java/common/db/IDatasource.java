/*
 * Typed, by-name read access to one record's fields, with each read allowed to throw SQLException.
 */
package common.db;

import java.sql.SQLException;
import java.util.Date;

public interface IDatasource {
	Object getValue(String fieldName) throws SQLException;
	String getString(String fieldName) throws SQLException;
	int getInt(String fieldName) throws SQLException;
	boolean getBoolean(String fieldName) throws SQLException;
	Date getJavaDate(String fieldName) throws SQLException;
}
