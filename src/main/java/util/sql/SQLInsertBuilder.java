/*
 * Builds an INSERT statement from the inherited field and value lists, quoting the table and
 * column names for the connection and inserting each value as given. An empty string comes back
 * when no field has been set or no table is known.
 */
package util.sql;

import common.db.Conn;
import common.db.SqlUtils;
import common.db.schema.DataSchema;

public class SQLInsertBuilder extends SQLStatementBuilder {

    public SQLInsertBuilder(Conn conn) {
        super(conn);
    }

    public SQLInsertBuilder(String table, Conn conn) {
        super(table, conn);
    }

    public SQLInsertBuilder(String table, Conn conn, DataSchema dataSchema) {
        super(table, conn, dataSchema);
    }

    public String getStatement() {
        StringBuilder sb = new StringBuilder();

        if (fields.size() > 0 && table != null) {
            sb.append("insert into ").append(conn.quote(table)).append("\n (");

            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(conn.quote(fields.get(i)));
            }

            sb.append(") \nvalues (\n");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(",\n");
                }
                // Values are inserted as given, so each must already be SQL text such as a quoted
                // string, a number or a ? placeholder.
                sb.append(values.get(i));
            }
            sb.append("\n)");
        }

        return sb.toString();

    }

    public void setString(String field, String value) {
        set(field, SqlUtils.quoteString(value));
    }

    public void setParam(String field) {
        set(field, "?");
    }
}
