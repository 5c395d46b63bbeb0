/*
 * Adapts a SimpleResultSet to a datasource. Values are read by alias from whatever row the result
 * set is on, so they change as the result set is advanced elsewhere.
 */
package report.model;

import common.db.SimpleResultSet;
import common.db.schema.ObjectSchema;

class OldRowDatasource extends BasicDatasource {
	private ObjectSchema objectSchema;
	private SimpleResultSet rs;

	public OldRowDatasource(ObjectSchema objectSchema, SimpleResultSet rs) {
		this.objectSchema = objectSchema;
		this.rs = rs;
	}

	@Override
	public Object getValue(String alias) {
		return rs.getObject(alias);
	}

	@Override
	public ObjectSchema getObjectSchema() {
		return objectSchema;
	}
}
