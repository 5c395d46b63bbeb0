/*
 * Wraps a JDBC result set for a query built by a select builder, opening it lazily and reading
 * columns either by position or by selected field name. index() maps each selected field to its
 * 1-based column, open() runs the query and retries when the connection reports it repaired an
 * error, and next() moves the cursor, records whether the first fetch was empty and closes
 * everything once rows run out. Named getters resolve names through the optional alias map and
 * then the field index, and most typed getters then delegate to the JDBC result set.
 */
package common.db.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.date.Datetime;
import common.db.Conn;
import common.db.IDatasource;
import common.db.SqlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ResultSet implements IDatasource {
    protected SqlSelectBuilder b;
    protected java.sql.ResultSet rs;
    protected Conn conn;
    private Statement stmt;
    /**
     * Maps each selected field path to its 1-based JDBC column number; index() rebuilds it on
     * every open().
     */
    private Map<String, Integer> pathToIndex = Maps.newHashMap();
    private List<String> paths = Lists.newArrayList();
    private boolean opened;
    /**
     * True only between open() and the first next(), so isEmpty is set from the first fetch alone.
     */
    private boolean justOpened = false;
    /**
     * Becomes true only when the first next() after open() finds no row; it stays false before any
     * next() call.
     */
    protected boolean isEmpty = false;
    protected boolean active = false;
    /**
     * Set by close(); open() does not clear it, so the body of close() runs only on its first
     * call.
     */
    private boolean closed;
    private Collection<Object> params;
    private Map<String, String> aliases;

    /**
     * Экземпляр для определенного типа запроса
     */
    public ResultSet(SqlSelectBuilder builder) {
        this.conn = builder.conn;
        this.b = builder;
    }

    /**
     * Экземпляр для определенного типа запроса с алиасами
     * @param aliases - алиасы, ключ - алиас, значение - имя
     */
    public ResultSet(SqlSelectBuilder builder, Map<String, String> aliases) {
        this(builder);
        // Only this constructor sets params; the other leaves them null, so open() falls back to a
        // plain statement.
        this.params = builder.getParams();
        this.aliases = aliases;
    }

    // получение списка полей
    private void index() {
        pathToIndex.clear();
        paths.clear();
        for (int i = 0; i < b.selectedFields.size(); i++) {
            String field = b.selectedFields.get(i);
            // Drops the aggregate marker so the field is indexed by the rest of its text; the i-th
            // field gets column i + 1, so the first field is column 1.
            if (field.startsWith("AGGREGATE ")) field = field.replace("AGGREGATE ", "");
            pathToIndex.put(field, i + 1);
            paths.add(field);
        }
    }

    public void open() throws SQLException {
        index();
        boolean retry = true;
        while (retry) {
            retry = false;
            try {
                // A prepared statement is used only when there is at least one parameter; an empty
                // collection takes the plain-statement branch.
                if (params != null && params.size() > 0) {
                    stmt = conn.prepareStatement(b.getStatement());
                    int paramIndex = 1;
                    // Parameters are bound in the collection's iteration order starting at index
                    // 1, each converted by SqlUtils first.
                    for (Object param : params) {
                        ((PreparedStatement) stmt).setObject(paramIndex++, SqlUtils.convertValue(param));
                    }
                    rs = ((PreparedStatement) stmt).executeQuery();
                } else {
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(b.getStatement());
                }
            } catch (SQLException e) {
                // If the connection says it fixed the error, the failed statement is closed and
                // the whole loop runs again with a fresh statement; otherwise this wrapper is
                // closed and the original exception is rethrown.
                if (conn.tryToFixConnectionError(e)) {
                    try {
                        if (stmt != null) stmt.close();
                    } catch (SQLException e1) {
                        // ignore
                    }
                    retry = true;
                } else {
                    close();
                    throw e;
                }
            }
        }
        // Marks the cursor as open and not yet advanced, so the next call to next() records
        // emptiness and no row is current yet.
        opened = true;
        justOpened = true;
        active = false;
    }

    public void close() {
        if (!closed) {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                // ignore
            }
            opened = false;
            justOpened = false;
            active = false;
            closed = true;
        }
    }

    public boolean next() throws SQLException {
        // The query runs on the first next() call rather than at construction.
        if (!opened) open();
        boolean next;
        try {
            next = rs.next();
        } catch (SQLException e) {
            // A fetch error closes the cursor and statement before the exception goes to the
            // caller.
            close(); // на ошибке закрываем курсор
            throw e;
        }
        if (justOpened) {
            isEmpty = !next;
            justOpened = false;
        }
        active = next;
        // Reaching the end releases the JDBC resources immediately, so column reads after next()
        // returns false have no open cursor behind them.
        if (!active) close(); // закрываем, когда записи закончились
        return next;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The alias is resolved first, then the field index; an unknown name yields -1. For example,
     * with aliases {"n" -> "NAME"} and selected fields ["ID", "NAME"], getIndex("n") returns 2.
     */
    public int getIndex(String name) {
        if (aliases != null && aliases.containsKey(name)) {
            name = aliases.get(name);
        }
        if (pathToIndex.containsKey(name)) {
            return pathToIndex.get(name);
        }
        return -1;
    }

    public long getLong(int columnIndex) throws SQLException {
        return rs.getLong(columnIndex);
    }

    public long getLong(String name) throws SQLException {
        // An unknown name passes -1 straight to JDBC, which rejects an invalid column index with
        // an SQLException.
        return rs.getLong(getIndex(name));
    }

    @Override
    public int getInt(String name) throws SQLException {
        return getInt(getIndex(name));
    }

    public int getInt(int columnIndex) throws SQLException {
        return rs.getInt(columnIndex);
    }

    public byte getByte(String name) throws SQLException {
        return getByte(getIndex(name));
    }

    private byte getByte(int columnIndex) throws SQLException {
        return rs.getByte(columnIndex);
    }

    public short getShort(String name) throws SQLException {
        return rs.getShort(getIndex(name));
    }

    public String getString(int columnIndex) throws SQLException {
        // The conversion is chosen by the column's SQL type. SQL NULL becomes "" for decimal,
        // varchar, date, timestamp, clob and other types, but an INTEGER NULL gives "0" because
        // getInt returns 0 for NULL.
        switch (rs.getMetaData().getColumnType(columnIndex)) {
            case Types.DECIMAL:
                return formatDecimal(rs.getBigDecimal(columnIndex));
            case Types.INTEGER:
                return String.valueOf(rs.getInt(columnIndex));
            case Types.VARCHAR:
                String string = rs.getString(columnIndex);
                return rs.wasNull() ? "" : string;
            case Types.DATE:
                return formatDate(rs.getDate(columnIndex));
            case Types.TIMESTAMP:
                return formatDate(rs.getTimestamp(columnIndex));
            case Types.CLOB:
                return clobToString(rs.getClob(columnIndex));
            default:
                string = rs.getString(columnIndex);
                return rs.wasNull() ? "" : string;
        }
    }

    /**
     * A single shared formatter that prints day.month.two-digit-year.
     */
    public static final Format df = new SimpleDateFormat("dd.MM.yy");

    private String clobToString(Clob clob) throws SQLException {
        if (clob == null) return "";
        StringBuilder builder = new StringBuilder();
        // Lines are rejoined with "\n", so "\r\n" line breaks become "\n" and a trailing newline
        // is dropped; a read failure is rethrown as an SQLException.
        try (BufferedReader reader = new BufferedReader(clob.getCharacterStream())){
            String line;
            while (null != (line = reader.readLine())) {
                if (builder.length() > 0) builder.append("\n");
                builder.append(line);
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return builder.toString();
    }

    public String formatDate(Date date) {
        if (date != null) {
            // Both DATE and TIMESTAMP columns pass through here, so any time of day is dropped
            // from the text.
            return df.format(date);
        } else {
            return "";
        }
    }

    private String formatDecimal(BigDecimal decimal) {
        if (decimal == null) return "";
        return decimal.toString();
    }

    @Override
    public String getString(String name) throws SQLException {
        return getString(getIndex(name));
    }

    public BigDecimal getBigDecimal(String name) throws SQLException {
        return rs.getBigDecimal(getIndex(name));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return rs.getBigDecimal(columnIndex);
    }

    @Override
    public Date getJavaDate(String name) throws SQLException {
        return getDate(getIndex(name));
    }

    public Date getDate(int columnIndex) throws SQLException {
        return rs.getDate(columnIndex);
    }

    public Datetime getDatetime(int columnIndex) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(columnIndex);
        // Builds the Datetime from epoch milliseconds and returns null for SQL NULL.
        return timestamp != null ? new Datetime(timestamp.getTime()) : null;
    }

    public Datetime getDatetime(String name) throws SQLException {
        return getDatetime(getIndex(name));
    }

    public Optional<ZonedDateTime> getZonedDateTime(int columnIndex) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(columnIndex);
        if (timestamp != null) {
            // The instant is placed in the JVM's default time zone; SQL NULL yields an empty
            // Optional.
            return Optional.of(ZonedDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault()));
        }
        return Optional.empty();
    }

    public Optional<ZonedDateTime> getZonedDateTime(String name) throws SQLException {
        return getZonedDateTime(getIndex(name));
    }

    @Override
    public Object getValue(String name) throws SQLException {
        return getObject(getIndex(name));
    }

    public Object getObject(int columnIndex) throws SQLException {
        // A name that did not resolve (-1) gives null instead of an exception.
        if (columnIndex != -1) {
            return rs.getObject(columnIndex);
        }
        return null;
    }

    @Override
    public boolean getBoolean(String name) throws SQLException {
        return getBoolean(getIndex(name));
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        // True only for the exact text "Y"; -1, NULL, "y" or any other value gives false.
        return columnIndex != -1 && "Y".equals(rs.getString(columnIndex));
    }

    public int getColumnCount() {
        try {
            // A metadata failure is reported as 0 columns instead of being thrown.
            return rs.getMetaData().getColumnCount();
        } catch (SQLException e) {
            return 0;
        }
    }

    public String getPath(int columnIndex) {
        // Converts the 1-based column number to the 0-based list position, so column 1 reads
        // paths[0].
        return paths.get(columnIndex - 1);
    }

    public BigDecimal getCurrency(int columnIndex) throws SQLException {
        BigDecimal bigDecimal = getBigDecimal(columnIndex);
        // SQL NULL is returned as zero, so callers never receive null from either getCurrency
        // overload.
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    public BigDecimal getCurrency(String name) throws SQLException {
        BigDecimal bigDecimal = getBigDecimal(name);
        return bigDecimal != null ? bigDecimal : BigDecimal.ZERO;
    }

    public String getSource() {
        return b.getObjectSchema().getName();
    }

    public String getSql() {
        return b.getStatement();
    }

    public boolean isAfterLast() throws SQLException {
        // Opens the query lazily, just as next() does, before asking the driver.
        if (!opened) open();
        return rs.isAfterLast();
    }

    public boolean isBeforeFirst() throws SQLException {
        if (!opened) open();
        return rs.isBeforeFirst();
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return rs.getTimestamp(columnIndex);
    }

    public boolean isNull(int columnIndex) throws SQLException {
        // wasNull only reports on the most recent read, so the value must be fetched first even
        // though it is discarded.
        rs.getObject(columnIndex);
        return rs.wasNull();
    }

    public Clob getClob(int columnIndex) throws SQLException {
        return rs.getClob(columnIndex);
    }

    public int getRow() throws SQLException {
        // Opens lazily; before the first next() the driver usually reports row 0.
        if (!opened) open();
        return rs.getRow();
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return rs.getBinaryStream(columnIndex);
    }

    public InputStream getBinaryStream(String name) throws SQLException {
        return getBinaryStream(getIndex(name));
    }

    public Object getObject(String name) throws SQLException {
        return getObject(getIndex(name));
    }

    public SqlSelectBuilder getSelectBuilder() {
        return b;
    }

    public boolean isEmpty() {
        // Meaningful only after the first next(); it reports false before then even for a query
        // with no rows.
        return isEmpty;
    }

    public void setActive(boolean active) {
        // Overrides the flag next() keeps, so isActive() returns whatever was last set here or by
        // next().
        this.active = active;
    }

}
