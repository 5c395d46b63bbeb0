/*
 * Static helpers that run SQL through a connection wrapper and turn the results into Java values,
 * maps and lists, plus builders for SQL text fragments such as in-lists, quoted dates and day
 * ranges. The update and batch methods ask a statement builder for its getStatement text, run it
 * on a new Statement from the builder's connection and close that Statement afterwards. The
 * single-value readers that open their own result set look only at the first row and first column,
 * and fall back to 0, "", false or null when no row comes back. Most map readers take the key from
 * column 1 and the value from column 2, so a later row with the same key overwrites an earlier
 * one.
 */
package util.sql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.base.util.Option;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.SqlUtils;
import common.db.impl.SqlSelectBuilder;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import common.base.IdName;
import util.Log;
import util.datetime.DateUtil;

public class SQL {

    /**
     * The SQL text is taken from the builder only at this call, so anything added to the builder
     * afterwards is not included; the Statement is closed in finally even when executeUpdate
     * throws, and the update count is returned.
     */
    public static int execute(SQLStatementBuilder ssb) throws SQLException {
        int recc = 0;
        Statement stmt = null;

        try {
            stmt = ssb.conn.createStatement();
            return stmt.executeUpdate(ssb.getStatement());
        } finally {
            SqlUtils.closeQuietly(stmt);
        }
    }

    /**
     * Leaves the prepared statement open, since the caller owns it and may rebind parameters and
     * run it again.
     */
    public static int execute(PreparedStatement stmt) throws SQLException {
        return stmt.executeUpdate();
    }

    /**
     * All builders' statement texts go into one JDBC batch on the first builder's connection, so
     * the builders are expected to share that connection; an empty argument list returns before
     * any Statement is created.
     */
    public static void executeBatch(SQLStatementBuilder... batchStatements) throws SQLException {
        if (batchStatements.length == 0) {
            return;
        }
        Statement st = null;

        try {
            st = batchStatements[0].conn.createStatement();

            for (SQLStatementBuilder sb : batchStatements) {
                st.addBatch(sb.getStatement());
            }

            int[] results = st.executeBatch();

            // The per-statement result codes are handed to SqlUtils.checkBatchResults before the
            // Statement is closed.
            SqlUtils.checkBatchResults(results);

        } finally {
            SqlUtils.closeQuietly(st);
        }
    }

    /**
     * As with execute(PreparedStatement), the caller adds the batch entries beforehand and closes
     * the statement afterwards.
     */
    public static void executeBatch(PreparedStatement stmt) throws SQLException {
        int[] results = stmt.executeBatch();
        SqlUtils.checkBatchResults(results);
    }

    /**
     * Returns column 1 of the first row as a plain Object, or null when the query yields no row;
     * the result set and its statement are closed only when a row was found, after the value has
     * been read.
     */
    public static Object getObject(Conn conn, String sql) throws SQLException {
        Object o = null;
        Option<ResultSet> options = SqlUtils.fetchFirstRow(conn, sql);
        if (options.defined()) {
            o = options.value().getObject(1);
            SqlUtils.closeResultSetAndStatement(options.value());
        }
        return o;
    }

    /**
     * Only checks whether a first row exists; options starts undefined, so the finally block
     * closes resources only when a row was actually fetched.
     */
    public static boolean notEmptyResult(String sql, Conn conn) throws SQLException {
        Option<ResultSet> options = Option.undef();
        try {
            options = SqlUtils.fetchFirstRow(conn, sql);
            return options.defined();
        } finally {
            if (options.defined()) {
                SqlUtils.closeResultSetAndStatement(options.value());
            }
        }
    }

    /**
     * Collects column 1 of every row in row order; a SQL error is logged through the QuietSQL
     * logger and then rethrown, so callers still see it.
     */
    public static List<Integer> getInts(SqlSelectBuilder ssb) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);

        try {
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        } catch (SQLException sqle) {
            Log.handleException(QuietSQL.log, sqle);
            throw sqle;
        }

        return ids;
    }

    /**
     * Returns null both when no row comes back and when the query fails; errors are logged only if
     * a logger is given, so passing null makes failures silent.
     */
    public static Date getDate(Conn conn, String sql, Logger log) {
        java.sql.Date d = null;
        try {
            Option<ResultSet> option = SqlUtils.fetchFirstRow(conn, sql);
            if (option.defined()) {
                d = option.value().getDate(1);
                SqlUtils.closeResultSetAndStatement(option.value());
            }
        } catch (SQLException se) {
            if (log != null) {
                Log.handleException(log, se);
            }
        }
        return d;
    }

    /**
     * Turns the JDBC Timestamp into a java.util.Date through its millisecond value; a SQL error is
     * reported only as its message on the given logger, and null comes back for no row, a null
     * column or an error.
     */
    public static Date getDatetime(Conn conn, String sql, Logger log) {
        java.sql.Timestamp d = null;
        try {
            Option<ResultSet> option = SqlUtils.fetchFirstRow(conn, sql);
            if (option.defined()) {
                d = option.value().getTimestamp(1);
                SqlUtils.closeResultSetAndStatement(option.value());
            }
        } catch (SQLException se) {
            if (log != null) {
                log.error(se.getMessage());
            }
        }
        return d != null ? new java.util.Date(d.getTime()) : null;
    }

    public static String getStringFromList(Integer fetchIds[]) {
        return getList(Arrays.asList(fetchIds));
    }

    /**
     * Builds a parenthesised in-list: ids 3 and 5 give "( 3, 5 )", while an empty collection gives
     * "( 0 )" so the SQL text stays valid.
     */
    public static String getList(Collection<Integer> ids) {
        StringBuilder result = new StringBuilder();
        for (Integer id : ids) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(id);
        }
        if (result.length() == 0) {
            result.append("0");
        }
        result.insert(0, "( ");
        result.append(" )");
        return result.toString();
    }

    /**
     * Each value is quoted with SqlUtils.quoteString and joined by commas; an empty collection
     * gives "( '' )" so an in-clause built from it stays valid.
     */
    public static String getStringFromStringList(Collection<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(SqlUtils.quoteString(value));
        }
        if (result.length() == 0) {
            result.append("''");
        }
        result.insert(0, "( ");
        result.append(" )");
        return result.toString();
    }

    public static String getString(Conn conn, String table, int id, String field) throws SQLException {
        SqlSelect ss = new SqlSelect(table, conn);
        ss.select(field);
        ss.condition("id", id);
        return ss.getString(field);

    }

    /**
     * The LinkedHashMap keeps entries in row order; a SQL error is logged and whatever was read up
     * to that point is returned instead of throwing.
     */
    public static Map<String, String> getStringToStringMapQuietly(Conn conn, String sql, Logger log) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            Statement st = conn.createStatement();
            java.sql.ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
            st.close();
        } catch (SQLException sqle) {
            Log.handleException(log, sqle);
        }
        return map;
    }
    
    /**
     * The tagged form wraps the field in square brackets, the same form SQLDeleteBuilder
     * conditions use; the NoTags variant quotes the field directly with the connection.
     */
    public static String getDayCondition(Conn conn, String dateField, Date date) {
        return getDayCondition(conn, dateField, date, true);
    }
    
    public static String getDayConditionNoTags(Conn conn, String dateField, Date date) {
        return getDayCondition(conn, dateField, date, false);
    }
    
    /**
     * Produces a half-open range from midnight of the given day up to, but not including, midnight
     * of the next day, so a time late on that day matches and the next midnight does not; both
     * bounds use DateUtil.canonicalDateFormat inside single quotes.
     */
    private static String getDayCondition(Conn conn, String dateField, Date date, boolean withTags) {
         return (withTags ? "[" + dateField + "]" : conn.quote(dateField)) + " >= '" + formatSQLNoQuotes(DateUtils.midnight(date)) + "' and " +
               (withTags ? "[" + dateField + "]" : conn.quote(dateField)) + " < '" + formatSQLNoQuotes(DateUtils.nextDay(DateUtils.midnight(date))) + "'"; 
     }

    /**
     * Runs a SELECT statement to get the first column and returns the int
     * value, or 0 if there were no results.
     *
     * @param ssb the SqlSelectBuilder
     * @return the database column value, or 0.
     */
    public static int getInt(SqlSelectBuilder ssb) throws SQLException {
        common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        if (rs.next()) {
            return rs.getInt(1);
        } else {
            return 0;
        }
    }

    /**
     * Runs a SELECT statement to get the first column and returns the string
     * value, or an empty string if there were no results.
     *
     * @param ssb the SqlSelectBuilder
     * @return the database column value, or "".
     */
    public static String getString(SqlSelectBuilder ssb) throws SQLException {
        common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        if (rs.next()) {
            return rs.getString(1);
        } else {
            return "";
        }
    }

    /**
     * Returns the id of the row in the table whose field matches the value.
     */
    public static int getId(Conn conn, String table, String field, String value) throws SQLException {
        // Only the id column is selected, and the lookup value is passed as is to
        // SqlSelect.condition.
        SqlSelect ss = new SqlSelect(table, conn);
        ss.select("id");
        ss.condition(field, value);
        return ss.getInt("id");

    }

    /**
     * Returns the id of the row in the table whose field matches the value.
     */
    public static int getId(Conn conn, String table, String field, int value) throws SQLException {
        SqlSelect ss = new SqlSelect(table, conn);
        ss.select("id");
        ss.condition(field, value);
        return ss.getInt("id");
    }

    /**
     * Groups column 2 values under their column 1 key and creates a list the first time a key
     * appears; each list keeps row order, but the HashMap itself has no key order.
     */
    public static Map<Integer, List<String>> getIntToStringList(SqlSelectBuilder ssb) throws SQLException {
        Map<Integer, List<String>> intToStringList = new HashMap<Integer, List<String>>();
        common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        while (rs.next()) {
            int id = rs.getInt(1);
            String value = rs.getString(2);
            if (!intToStringList.containsKey(id)) {
                intToStringList.put(id, new ArrayList<String>());
            }
            intToStringList.get(id).add(value);
        }
        return intToStringList;
    }

    public static int getInt(Conn conn, String table, int id, String field) throws SQLException {
        SqlSelect ss = new SqlSelect(table, conn);
        ss.select(field);
        ss.condition("id", id);
        return ss.getInt(field);
    }

    /**
     * Wraps the canonical date text in SQL quotes; a null date becomes the quoted empty string.
     */
    public static String formatSQL(Date d) {
        return SqlUtils.quoteString(formatSQLNoQuotes(d));
    }

    /**
     * Returns an empty string for null so that callers building SQL text never get null.
     */
    public static String formatSQLNoQuotes(Date d) {
        if( d != null ) {
            return DateUtil.canonicalDateFormat.format(d);
        } else {
            return "";
        }
    }

    public static boolean notEmpty(SqlSelectBuilder ssb) throws SQLException {
        return !isEmpty(ssb);
    }

    /**
     * Only tests for a first row, and closes the result set in finally even when next throws.
     */
    public static boolean isEmpty(SqlSelectBuilder ssb) throws SQLException {
        common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        try {
            return !rs.next();
        } finally {
            rs.close();
        }
    }

    /**
     * Looks up the table's schema by name and counts its rows with getRowCount.
     */
    public static boolean isTableEmpty(String tableName, Conn conn) throws SQLException {
        final ObjectSchema entity = DataSchema.get(tableName);
        return (getRowCount(entity, conn) == 0);
    }

    /**
     * Counts the id column when the schema has one, otherwise the first field the schema lists;
     * getInt gives 0 when the count query returns no row.
     */
    public static int getRowCount(ObjectSchema entity, Conn conn) throws SQLException {
        SqlSelectBuilder sql = new OldSQLSelectBuilder(entity, conn);
        if (entity.hasField("id")) {
            sql.select(Aggregate.COUNT, "id");
        } else {
            sql.select(Aggregate.COUNT, entity.getFields().iterator().next().getName());
        }

        return getInt(sql);
    }
    
    /**
     * Keys come from column 1 and values from column 2; a repeated key keeps the last row's value.
     */
    public static Map<Integer, String> getIntToString(SqlSelectBuilder ssb) throws SQLException {
        final Map<Integer, String> intToString = Maps.newHashMap();
        final common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        while (rs.next()) {
            intToString.put(rs.getInt(1), rs.getString(2));
        }
        return intToString;
    } 
    
    /**
     * The LinkedHashMap keeps keys in the order first seen; a repeated key overwrites the value
     * but keeps its original position.
     */
    public static Map<String, Integer> getStringToInt(SqlSelectBuilder ssb) throws SQLException {
        final Map<String, Integer> stringToInt = Maps.newLinkedHashMap();
        final common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        while (rs.next()) {
            stringToInt.put(rs.getString(1), rs.getInt(2));
        }
        return stringToInt;
    }
    
    /**
     * Returns column 1 of the first row, or null when there is no row.
     */
    public static java.util.Date getDate(SqlSelectBuilder ssb) throws SQLException {
        final common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        if (rs.next()) {
            return rs.getDate(1);
        }
        return null;
    }

    /**
     * Reads columns by the labels id and name, so the query must select columns with exactly those
     * names.
     */
    public static List<IdName> getIdNames(SqlSelectBuilder ssb) throws SQLException {
        final List<IdName> result = Lists.newArrayList();
        final common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        while (rs.next()) {
            result.add(new IdName(rs.getInt("id"), rs.getString("name")));
        }
        return result;
    }
    
    public static Map<Integer, Integer> getIntToInt(SqlSelectBuilder ssb) throws SQLException {
        final Map<Integer, Integer> intToInt = Maps.newHashMap();
        final common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        while (rs.next()) {
            intToInt.put(rs.getInt(1), rs.getInt(2));
        }
        return intToInt;
    }    
    
    /**
     * Selects one field of the row with the given id and delegates to
     * getBoolean(SqlSelectBuilder), which yields false when no such row exists.
     */
    public static boolean getBoolean(String field, String table, int id, Conn conn) throws SQLException {
        final SqlSelectBuilder ssb = new OldSQLSelectBuilder(table, conn);
        ssb.select(field);
        ssb.condition("id", id);
        return getBoolean(ssb);
    }
    
    public static boolean getBoolean(SqlSelectBuilder ssb) throws SQLException {
        final common.db.impl.ResultSet rs = new common.db.impl.ResultSet(ssb);
        if (rs.next()) {
            return rs.getBoolean(1);
        } else {
            return false;
        }
    }        
    
    /**
     * Uses the same Timestamp-to-Date conversion as the logging variant, but SQL errors propagate
     * to the caller.
     */
    public static java.util.Date getDatetime(SqlSelectBuilder ssb) throws SQLException {
        java.sql.Timestamp d = null;
        final common.db.impl.ResultSet rs  = new common.db.impl.ResultSet(ssb);
        if (rs.next()) {
            d = rs.getTimestamp(1);
        }        
        return d != null ? new java.util.Date(d.getTime()) : null;
    }  
    
    /**
     * Selects id and name from the whole table, with no condition.
     */
    public static Map<Integer, String> getIdNameMap(String tableName, Conn conn) throws SQLException {
        SqlSelect ss = new SqlSelect(tableName, conn);
        ss.select("id");
        ss.select("name");
        return ss.getIntToString();
    }    
    
    /** Return the first column of whatever SQL returns; null values become empty strings. */
    public static Collection<String> getStrings(String sql, Conn conn) throws SQLException {
        List<String> result = new ArrayList(); 
        Statement st = null;
        ResultSet rs = null;

        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                String col1 = rs.getString(1);
                // A SQL NULL in the first column is added as an empty string, so the returned list
                // never holds null.
                result.add(col1 != null ? col1 : "");
            }
        } finally {
            SqlUtils.closeResultSetAndStatement(rs);
        }

        return result;    
    }
}
