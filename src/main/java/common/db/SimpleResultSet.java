/*
 * Wraps a common.db.impl.ResultSet built from a SqlSelectBuilder so callers can read query rows
 * without catching SQLException. Most getters pass the call to the inner result set. If it throws,
 * they log the error, record it in wasError and exception, and return a default value such as 0,
 * "", false or null. Each overload that takes a column name resolves it to an index through
 * getIndex and then calls the matching index overload. The expected order is open, then a next
 * loop with reads, then close; OK or successful tells afterwards whether any failure was recorded.
 */
package common.db;

import common.base.date.Datetime;
import common.db.impl.SqlSelectBuilder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import util.Log;

public class SimpleResultSet {

    private Logger log;
    private static Logger staticLog = Logger.getLogger(SimpleResultSet.class);
    
    /**
     * Sticky flag: handleException sets it to true and nothing in this class clears it, so one
     * failed read marks the whole result set as failed.
     */
    private boolean wasError;
    private SQLException exception;
    /**
     * Every read, positioning and metadata call goes through this inner result set.
     */
    private final common.db.impl.ResultSet resultSet;
    
    public SimpleResultSet(SqlSelectBuilder builder) {
        this(builder, staticLog);
    }
    /**
     * Every error report uses this logger; the one-argument constructor passes the class-wide
     * static logger.
     */
    public SimpleResultSet(SqlSelectBuilder builder, Logger log) {
        resultSet = new common.db.impl.ResultSet(builder);
        this.log = log;
    }
    
    
    /**
     * An open failure is logged along with the query's SQL text and does not go through
     * handleException.
     */
    public void open() {
        try {
            resultSet.open();
        } catch (SQLException e) {
            Log.handleException(log, resultSet.getSql(), e);
        }
    }
    
    public void close() {
        resultSet.close();
    }
    
    public boolean next() {
        boolean next; 
        try {
            next = resultSet.next();
        } catch(SQLException e) {
            // The inner set is marked inactive, and returning false ends any while(next()) loop,
            // such as the one in getInts.
            resultSet.setActive(false);
            next = false;
            handleException(e);
        } 
        return next;
    }

    /**
     * Each failure overwrites the stored exception, so getException returns the most recent one
     * while the flag stays true.
     */
    private void handleException(SQLException exception) {
        wasError  = true;
        this.exception = exception;
        Log.handleException(log, exception);
        
    }
    
    public int getInt(String columnName) {
        return getInt(resultSet.getIndex(columnName));
    }

    public int getInt(int index) {
        try {
            return resultSet.getInt(index);
        } catch (SQLException e) {
            handleException(e);
            return 0;
        }
    }
    
    public String getString(int index) {
        try {
            return resultSet.getString(index);
        } catch (SQLException e) {
            handleException(e);
            return "";
        }
    }
    public String getString(String columnName) {
        return getString(resultSet.getIndex(columnName));
    }

    public BigDecimal getBigDecimal(String columnName) {
        return getBigDecimal(resultSet.getIndex(columnName));
    }
    
    /**
     * On failure this only logs and returns BigDecimal.ZERO, so a failed read looks the same as a
     * stored zero.
     */
    public BigDecimal getBigDecimal(int index) {
        try {
            return resultSet.getBigDecimal(index);
        } catch (SQLException e) {
            Log.handleException(log, e);
            return BigDecimal.ZERO;
        }
    }
    
    // will return zero as default instead of null
    public BigDecimal getCurrency(String columnName) {
        // A null from getBigDecimal becomes ZERO, so this method never returns null.
        BigDecimal bigDecimal = getBigDecimal(columnName);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    
    public Date getDate(String columnName) {
        return getDate(resultSet.getIndex(columnName));
    }
    
    public Datetime getDatetime(String columnName) {
        return getDatetime(resultSet.getIndex(columnName));
    }
    
    /**
     * The result stays null when the read throws, so callers cannot tell a failed read from a
     * missing value without checking wasError.
     */
    private Datetime getDatetime(int index) {
        Datetime dt = null;

        try {
            dt = resultSet.getDatetime(index);
        } catch (SQLException e) {
            handleException(e);
        }
        return dt;
    }
    
    public Date getDate(int index) {
        Date date = null;
        try {
            date = resultSet.getDate(index);
        } catch (SQLException e) {
            handleException(e);
        }
        return date;
    }

    public Object getObject(String columnName) {
        return getObject(resultSet.getIndex(columnName));
    }

    public Object getObject(int index) {
        try {
            return resultSet.getObject(index);
        } catch (SQLException e) {
            handleException(e);
            return null;
        }
    }

    public boolean isAfterLast() {
        try {
            return resultSet.isAfterLast();
        } catch (SQLException e) {
            handleException(e);
            return false;
        }
    }

    public boolean getBoolean(String columnName) {
        return getBoolean(resultSet.getIndex(columnName));
    }
    
    public boolean getBoolean(int index) {
        try {
            return resultSet.getBoolean(index);
        } catch (SQLException e) {
            handleException(e);
            return false;
        }
    }

    public SqlSelectBuilder getSelectBuilder() { return resultSet.getSelectBuilder();}
    /**
     * These two methods let SQLException reach the caller instead of recording it.
     */
    public String getColumnName(int index) throws SQLException {return resultSet.getPath(index);}
    public boolean isBeforeFirst() throws SQLException {return resultSet.isBeforeFirst();}
    public boolean wasError() {return wasError;}
    
    public boolean isEmpty() {return resultSet.isEmpty();}
    /**
     * Reads column 1 of each remaining row until next() returns false. A failed read adds 0 to the
     * list, and a failed next ends the list early, so check wasError before trusting the result.
     */
    public List<Integer> getInts() {
        List<Integer> integers = new ArrayList<>();
        while(next()) {
            integers.add(getInt(1));
        }
        return integers;
    }
    public SQLException getException() { return exception;}
    /**
     * OK and successful both return the negation of wasError.
     */
    public boolean OK() {return ! wasError();}
    public boolean successful() {
        return ! wasError();
    }
    public int getColumnCount() {
        return resultSet.getColumnCount();
    }
    public String getPath(int index) {
        return resultSet.getPath(index);
    }

}
