/*
 * Runs one prepared SQL query with positional parameters and exposes the rows through typed
 * getters, by column index or by path name. The statement is opened lazily on the first next(),
 * isAfterLast(), isBeforeFirst() or getRow() call. While the connection reports it fixed a
 * failure, the statement is prepared and executed again. next() records whether the first fetch
 * found anything and closes everything once rows run out, so a later getter reads from a closed
 * JDBC result set. close() runs only once, and parameters added with addParam must be in place
 * before the statement opens.
 */
package common.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Guid;
import common.base.date.Datetime;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ResultSet {
    /**
     * Null until open() succeeds.
     */
    protected java.sql.ResultSet rs;
    protected Conn conn;
    private Statement stmt;
    /**
     * Path name to 1-based column index; getIndex answers -1 for a path it does not hold.
     */
    private Map<String, Integer> pathToIndex = Maps.newHashMap();
    private List<String> paths = Lists.newArrayList();

    private boolean opened;
    /**
     * Set by open() so that only the first next() afterwards fills isEmpty.
     */
    private boolean justOpened = false;

    protected boolean isEmpty = false;
    protected boolean active = false;
    /**
     * Once true, close() does nothing, and open() does not clear it.
     */
    private boolean closed;

    private List<Object> paramValues;
    private final String sql;

    public ResultSet(String sql, List<Object> paramValues, Conn conn) {
        this.sql = sql;
        this.paramValues = paramValues;
        this.conn = conn;
    }

    public void open() throws SQLException {
        boolean tryAgain = true;
        while (tryAgain) {
            // Cleared at the start of each attempt; only a connection error the connection reports
            // as fixed sets it again.
            tryAgain = false;
            try {
                stmt = conn.prepareStatement(sql);
                // JDBC parameter positions start at 1.
                int index = 1;
                PreparedStatement ps = (PreparedStatement) stmt;
                // Only Integer, String and java.sql.Date are bound. Any other type, including
                // null, throws IllegalArgumentException, which is not an SQLException, so it skips
                // the retry and close below.
                for (Object value : paramValues) {
                    if (value instanceof Integer) {
                        ps.setInt(index, (Integer) value);
                    } else if (value instanceof String) {
                        ps.setString(index, (String) value);
                    } else if (value instanceof Date) {
                        ps.setDate(index, (Date) value);
                    } else {
                        throw new IllegalArgumentException("Unsupported parameter type '" + (value == null ? "null" : value.getClass().getSimpleName()) + "'");
                    }
                    index++;
                }
                rs = ps.executeQuery();
            } catch (SQLException e) {
                // The connection claims it repaired the error: the failed statement is closed,
                // ignoring a second failure, and the loop prepares it again.
                if (conn.tryToFixConnectionError(e)) {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException se) {
                        // ignore the second ex
                    }
                    tryAgain = true;
                } else {
                    // Errors that cannot be fixed close the result set and are rethrown wrapped
                    // with the SQL text.
                    close();
                    throw enhanceEx(e);
                }
            }
        }
        opened = true;
        justOpened = true;
        // Not active until next() positions on a row.
        active = false;
    }

    private EnhancedSqlException enhanceEx(SQLException e) {
        EnhancedSqlException se = new EnhancedSqlException(e, sql);
        // Resets the stack trace to this point instead of where the wrapper was built.
        se.fillInStackTrace();
        return se;
    }

    /**
     * Idempotent: it releases the JDBC result set and statement once, clears the state flags and
     * marks the object closed for good.
     */
    public void close() {
        if (!closed) {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                // ignore
            }
            opened = false;
            justOpened = false;
            active = false;
            closed = true;
        }
    }

    public boolean next() throws SQLException {
        // Opens lazily, so the first next() both executes the query and fetches the first row.
        if (!opened) {
            open();
        }
        boolean found;
        try {
            found = rs.next();
        } catch (SQLException e) {
            // Fetch failures close the result set before propagating.
            close();
            throw e;
        }
        if (justOpened) {
            // Only the first fetch after open decides emptiness: no row on it means the query
            // returned nothing.
            isEmpty = !found;
            justOpened = false;
        }
        active = found;
        if (!active) {
            // close rs. because if application don't use it, it remains unclosed.
            close();
        }
        return found;
    }

    public boolean isActive() {
        return active;
    }

    public int getIndex(String path) {
        // -1 marks an unknown path; getObject and getBoolean check for it, while the other getters
        // pass it straight to the driver.
        return pathToIndex.containsKey(path) ? pathToIndex.get(path) : -1;
    }

    public long getLong(int index) throws SQLException {
        return rs.getLong(index);
    }

    public long getLong(String path) throws SQLException {
        return rs.getLong(getIndex(path));
    }

    public int getInt(String path) throws SQLException {
        return getInt(getIndex(path));
    }

    public int getInt(int index) throws SQLException {
        return rs.getInt(index);
    }

    public byte getByte(String path) throws SQLException {
        return getByte(getIndex(path));
    }

    public byte getByte(int index) throws SQLException {
        return rs.getByte(index);
    }

    public short getShort(String path) throws SQLException {
        return getShort(getIndex(path));
    }

    public short getShort(int index) throws SQLException {
        return rs.getShort(index);
    }

    public String getString(int index) throws SQLException {
        String result = rs.getString(index);
        // null is returned as an empty string
        return rs.wasNull() || result == null ? "" : result;
    }

    /**
     * Shared day.month.two-digit-year formatter, for example "05.03.24".
     */
    public static final Format df = new SimpleDateFormat("dd.MM.yy");

    public String getString(String path) throws SQLException {
        return getString(getIndex(path));
    }

    public BigDecimal getBigDecimal(String path) throws SQLException {
        return rs.getBigDecimal(getIndex(path));
    }

    public BigDecimal getBigDecimal(int index) throws SQLException {
        return rs.getBigDecimal(index);
    }

    public Datetime getDatetime(int index) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(index);
        // Converts through epoch milliseconds; SQL NULL stays null.
        return timestamp != null ? new Datetime(timestamp.getTime()) : null;
    }

    public Datetime getDatetime(String path) throws SQLException {
        return getDatetime(getIndex(path));
    }

    public Optional<ZonedDateTime> getZonedDateTime(int index) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(index);
        if (timestamp != null) {
            // Interprets the instant in the JVM's default time zone; SQL NULL gives an empty
            // Optional.
            return Optional.of(ZonedDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault()));
        } else {
            return Optional.empty();
        }
    }

    public Optional<ZonedDateTime> getZonedDateTime(String path) throws SQLException {
        return getZonedDateTime(getIndex(path));
    }

    public Object getValue(String path) throws SQLException {
        return getObject(getIndex(path));
    }

    public Object getObject(int index) throws SQLException {
        // An unknown path, index -1, yields null without touching the driver.
        if (index != -1) {
            return rs.getObject(index);
        } else {
            return null;
        }
    }

    public boolean getBoolean(String path) throws SQLException {
        return getBoolean(getIndex(path));
    }

    public boolean getBoolean(int index) throws SQLException {
        // True only when the column holds exactly "Y"; "y", "N", SQL NULL and index -1 all give
        // false.
        return index != -1 && "Y".equals(rs.getString(index));
    }

    public int getColumnCount() {
        try {
            // Metadata errors are reported as zero columns.
            return rs.getMetaData().getColumnCount();
        } catch (SQLException e) {
            return 0;
        }
    }

    public String getPath(int index) {
        // paths is 0-based while column indexes start at 1, so column 1 is paths.get(0).
        return paths.get(index - 1);
    }

    public BigDecimal getCurrency(int index) throws SQLException {
        BigDecimal currency = getBigDecimal(index);
        // SQL NULL amounts are returned as zero rather than null.
        return currency == null ? BigDecimal.ZERO : currency;
    }

    public BigDecimal getCurrency(String path) throws SQLException {
        BigDecimal currency = getBigDecimal(path);
        return currency != null ? currency : BigDecimal.ZERO;
    }

    public boolean isAfterLast() throws SQLException {
        // These position queries also open the statement on demand, like next().
        if (!opened) {
            open();
        }
        return rs.isAfterLast();
    }

    public boolean isBeforeFirst() throws SQLException {
        if (!opened) {
            open();
        }
        return rs.isBeforeFirst();
    }

    public Timestamp getTimestamp(int index) throws SQLException {
        return rs.getTimestamp(index);
    }

    public boolean isNull(int index) throws SQLException {
        // wasNull only answers for the column read last, so the value is fetched first and
        // discarded.
        rs.getObject(index);
        return rs.wasNull();
    }

    public Clob getClob(int i) throws SQLException {
        return rs.getClob(i);
    }

    public int getRow() throws SQLException {
        if (!opened) {
            open();
        }
        return rs.getRow();
    }

    public InputStream getBinaryStream(int index) throws SQLException {
        return rs.getBinaryStream(index);
    }

    public InputStream getBinaryStream(String field) throws SQLException {
        return getBinaryStream(getIndex(field));
    }

    public Object getObject(String path) throws SQLException {
        return getObject(getIndex(path));
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setActive(boolean active) {
        // Lets callers override the active flag that next() otherwise keeps.
        this.active = active;
    }

    public void addParam(Object value) {
        // Appends a value for the next '?' placeholder; it takes effect only if the statement has
        // not been opened yet.
        paramValues.add(value);
    }

    public Guid getGuid(int index) throws SQLException {
        // A column that does not parse as a Guid, including SQL NULL if parse yields empty, gives
        // Guid.empty().
        return Guid.parse(rs.getString(index)).orElseGet(Guid::empty);
    }
}
