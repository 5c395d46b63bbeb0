/*
 * Serves values from the first row of a result set. The constructor moves to that row, and with no
 * rows every lookup returns null.
 */
package report.model;

import common.db.SimpleResultSet;
import common.db.schema.ObjectSchema;

public class ResultSetDatasource extends BasicDatasource {
	private SimpleResultSet rs;
	private ObjectSchema obj;
	public ResultSetDatasource(ObjectSchema obj, SimpleResultSet rs) {
		this.obj = obj;
		this.rs = rs;
		if (!rs.next()) this.rs = null;
	}
	@Override
	public ObjectSchema getObjectSchema() {
		return obj;
	}
	@Override
	public Object getValue(String path) {
		if (rs != null)
			return rs.getObject(path);
		else return null;
	}
}
