/*
 * Inserts a row into the table named by obj from a map of column names to integer values, or finds
 * an existing row whose columns equal all those values and returns its id. save() selects id with
 * one equality condition per entry, inserts only when nothing matches, then repeats the same
 * select to read the new id. insert() always inserts and returns the connection's last inserted id
 * for obj. The constructor validates its input, so every later call can rely on a non-null obj, a
 * non-empty map and no null values.
 */
package db.sync;

import common.db.Conn;
import common.db.SqlUtils;
import common.db.impl.ResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import util.sql.OldSQLSelectBuilder;
import util.sql.SQLInsertBuilder;

public class DataSync {
    private Conn conn;
    private String obj;
    private Map<String, Integer> values;

    public DataSync(String obj, Map<String, Integer> values, Conn conn) {
        this.obj = obj;
        this.values = values;
        this.conn = conn;
        checkParams();
    }

    /**
     * Runs from the constructor, so a DataSync that fails these checks is never created.
     */
    private void checkParams() {
        if (obj == null)
            throw new IllegalArgumentException("Object name must be not null.");
        if (values.isEmpty())
            throw new IllegalArgumentException("Parameters for data sync must be not empty.");
        for (Integer integer : values.values())
            if (integer == null)
                throw new IllegalArgumentException("Null values in the key are not acceptable.");
    }

    public int insert() throws SQLException {
        doInsert();
        return conn.getLastInsertedID(obj);
    }

    public int save() throws SQLException {
        int id;
        OldSQLSelectBuilder select = new OldSQLSelectBuilder(obj, conn);
        select.select("id");
        for (Map.Entry<String, Integer> e : values.entrySet())
            select.condition(e.getKey(), e.getValue());
        ResultSet rs = new ResultSet(select);
        if (rs.next()) {
            id = rs.getInt("id");
        } else {
            doInsert();
            // The same select is run again, so the id comes from the row that now matches every
            // condition, not from a generated key.
            rs = new ResultSet(select);
            if (rs.next())
                id = rs.getInt("id");
            else
                throw new SQLException("Data sync error: data are not available after inserting.");
        }
        return id;
    }

    private void doInsert() throws SQLException {
        SQLInsertBuilder insert = new SQLInsertBuilder(obj, conn);
        for (String key : values.keySet())
            insert.setParam(key);
        // Placeholders are added in keySet order, and the binding loop below walks the same
        // keySet, so parameter i lines up with column i.
        PreparedStatement ps = conn.prepareStatement(insert.getStatement());
        try {
            int i = 1;
            for (String key : values.keySet())
                ps.setObject(i++, values.get(key));
            ps.execute();
        } finally {
            // Runs even when execute throws, so the statement is closed on both paths.
            SqlUtils.closeQuietly(ps);
        }
    }
}
