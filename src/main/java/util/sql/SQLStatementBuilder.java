/*
 * Base for the SQL builders: holds the target table, the connection and two parallel lists of
 * field names and value text, which subclasses turn into SQL in getStatement. Setting a table
 * binds an ObjectPath to that table's schema object, so subclasses can resolve bracketed field
 * tags.
 */
package util.sql;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.impl.ObjectPath;
import common.db.schema.DataSchema;

import java.util.List;

public abstract class SQLStatementBuilder {
    protected String table = null;
    protected ObjectPath objectPath = new ObjectPath();
    
    /**
     * Index i of fields pairs with index i of values; set appends to both lists, so a field set
     * twice appears twice.
     */
    protected List<String> fields = Lists.newArrayList();
    protected List<String> values = Lists.newArrayList();
    protected Conn conn;
    private DataSchema dataSchema;
    
    /**
     * Until setTable is called, the table is null and the ObjectPath has no source.
     */
    protected SQLStatementBuilder(Conn conn) {
        this.conn = conn;
        this.dataSchema = DataSchema.self();
    }

    public SQLStatementBuilder(String table, Conn conn) {
        this(table, conn, DataSchema.self());
    }
    
    public SQLStatementBuilder(String table, Conn conn, DataSchema dataSchema) {
        this.conn = conn;
        this.dataSchema = dataSchema;
        setTable(table);
    }
    
    public void setTable(String table) {
        this.table = table;
        objectPath.setSource(dataSchema.getObject(table), dataSchema);
    }

    public void set(String field, String value) {
        fields.add(field);
        values.add(value);
    }

    public void set(String field, int value) {
        set(field, String.valueOf(value));
    }

    /** Please note that clearing the objectPath removes all source and conversion information! */
    public void reset() {
        fields.clear();
        values.clear();
        // A fresh ObjectPath is bound again to the current table's schema object.
        objectPath = new ObjectPath();
        objectPath.setSource(dataSchema.getObject(table), dataSchema);
    }

    /** Turns the collected sql objects into an SQL string. */
    public abstract String getStatement();

    public Conn getDB() {
        return conn;
    }
}
