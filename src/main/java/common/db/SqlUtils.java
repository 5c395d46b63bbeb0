/*
 * Collects static JDBC helpers for the database layer: quoting SQL string literals, mapping Java
 * values to their stored column form, closing JDBC resources without throwing, running one-off
 * queries, checking batch results and gzip-compressing byte arrays. fetchFirstRow hands the caller
 * an open ResultSet already on its first row, which the caller must release with
 * closeResultSetAndStatement, as getInt does. The other query helpers open and close their own
 * Statement.
 */
package common.db;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import common.base.HasId;
import common.base.date.Datetime;
import common.base.util.FileUtils;
import common.base.util.Option;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Sql repetitive routines.
 *
 */
public class SqlUtils
{
	/**
	 * Replace single quote ' on '' to use in SQL query.
	 */
	public static String escapeString(String value)
	{
		// replaceAll takes a regex, but a lone quote has no special meaning in one, so "it's"
		// becomes "it''s". A null value throws NullPointerException.
		return value.replaceAll("'","''");
	}

	/**
	 * Put text into quotes and escape inner quotes.
	 */
	public static String quoteString(String value)
	{
		return "'" + escapeString(value) + "'";
	}

	/**
	 * Maps a parameter value to its stored form: Datetime and ZonedDateTime become Timestamp,
	 * other dates become java.sql.Date, HasId becomes its id, and Boolean becomes "Y" or "N".
	 * Anything else, null included, is returned unchanged.
	 */
	public static Object convertValue(Object value)
	{
		Object result = value;

		// Every java.util.Date subtype enters this branch, so the JDBC subclasses must be tested
		// before Datetime and the date-only fallback.
		if (value instanceof java.util.Date) {
			// Datetime is also java.util.Date but Timestamp shouldn't convert to java.sql.Date
			if (value instanceof java.sql.Date || value instanceof Timestamp) {
				// do nothing
			} else if (value instanceof Datetime) {
				result = new Timestamp(((Datetime)value).getTime());
			} else {
				result = new java.sql.Date(((java.util.Date)value).getTime());
			}
		} else if (value instanceof ZonedDateTime) {
			result = new Timestamp(((ZonedDateTime)value).toInstant().toEpochMilli());
		} else if (value instanceof LocalDate) {
			// The day is taken at midnight in the JVM default time zone, so the stored millisecond
			// value depends on that zone.
			LocalDateTime time = ((LocalDate)value).atStartOfDay();
			result = new java.sql.Date(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		} else if (value instanceof common.date.Date) {
			result = new java.sql.Date(((common.date.Date)value).getDate().getTime());
		} else if (value instanceof HasId) {
			result = ((HasId)value).getId();
		} else if (value instanceof Boolean) {
			result = ((Boolean)value) ? "Y" : "N";
		}
		return result;
	}
	
	/**
	 * Closes a Statement without throwing an SQLException.
	 */
	public static void closeQuietly(Statement statement)
	{
		try {
			if (statement != null)
				statement.close();
		} catch (SQLException ignored) {
		}
	}

	/**
	 * Closes a Connection without throwing an SQLException.
	 */
	public static void closeQuietly(Connection connection)
	{
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException ignored) {
		}
	}

	public static void closeQuietly(java.sql.ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException ignored) {
		}
	}

	/**
	 * The owning Statement is fetched before the result set is closed, because JDBC methods on a
	 * closed ResultSet throw. If the lookup fails, stmt stays null and only the result set is
	 * closed.
	 */
	public static void closeResultSetAndStatement(java.sql.ResultSet rs) {
		if (rs != null) {
			Statement stmt = null;
			try {
				stmt = rs.getStatement();
			} catch (SQLException e) {
				// Do nothing. Caller must close the statement explicitly.
			}
			closeQuietly(rs);
			closeQuietly(stmt);
		}
	}

	/**
	 * Returns the result set still open and on its first row, or empty when conn is null or no row
	 * matched. On SQLException, tryToFixConnectionError decides: false rethrows, true allows one
	 * more attempt. If both attempts fail and both are reported fixed, the loop ends with
	 * resultSet null and the result is empty.
	 */
	public static Option<java.sql.ResultSet> fetchFirstRow(Conn conn, String query) throws SQLException {
		if (conn == null) {
			return Option.undef();
		}
		java.sql.ResultSet resultSet = null;
		for (int j = 1; j <= 2; j++) {
			try {
				java.sql.ResultSet rs = conn.createStatement().executeQuery(query);
				if (rs.next()) {
					resultSet = rs;
				} else {
					// An empty result is released here, since the caller receives nothing to
					// close.
					closeResultSetAndStatement(rs);
					resultSet = null;
				}
				break;
			} catch (SQLException e) {
				if (!conn.tryToFixConnectionError(e)) {
					throw e;
				}
			}
		}
		return resultSet == null ? Option.undef() : Option.of(resultSet);
	}

	/**
	 * Reads column 1 of the first row and closes the result set and its statement in finally. No
	 * row gives SQLException, and an SQL NULL gives 0, as ResultSet.getInt does.
	 */
	public static int getInt(Conn conn, String query) throws SQLException {
		Option<java.sql.ResultSet> fetchFirstRow = fetchFirstRow(conn, query);
		if (fetchFirstRow.defined()) {
			try {
				return fetchFirstRow.value().getInt(1);
			} finally {
				closeResultSetAndStatement(fetchFirstRow.value());
			}
		} else {
			throw new SQLException("Null ResultSet.");
		}
	}
	
	/**
	 * Returns last inserted id value based on a table and connection.
	 */
	public static int getLastInsertedId(String table, Conn conn) throws SQLException {
		// Produces select max("id") from the table, quoted by the connection. On an empty table
		// max returns NULL, so the result is 0.
		StringBuilder sb = new StringBuilder();
		sb.append("select max(").append(conn.quote("id")).append(") ");
		sb.append("from ").append(conn.quote(table));
		return getInt(conn, sb.toString());
	}
	
	/**
	 * Executes an SQL Query.
	 */
	public static void execute(String query, Connection connection) throws SQLException
	{
		try (Statement statement = connection.createStatement()) {
			statement.execute(query);
		}
	}

	/**
	 * Retuns true if SELECT query returned empty resultset.
	 */
	public static boolean isEmptyResult(String query, Connection connection) throws SQLException
	{
		return !notEmptyResult(query, connection);
	}

	/**
	 * Returns true if SELECT query returned at least one row.
	 */
	public static boolean notEmptyResult(String query, Connection connection) throws SQLException {
		int res = 0;
		Statement statement = null;
		java.sql.ResultSet rs = null;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(query);
			// Only the first row is read. The finally block closes both the result set and the
			// statement even when the query throws.
			return rs.next();
		} finally {
			closeQuietly(rs);
			closeQuietly(statement);
		}
	}

	/**
	 * Check results of batch execution.
	 */
	public static boolean checkBatchExecution(int[] res) {
		// Each count must be zero or more, or SUCCESS_NO_INFO. {1, SUCCESS_NO_INFO, 0} passes,
		// while any EXECUTE_FAILED entry makes the result false. An empty array passes.
		boolean ok = true;
		for (int v : res) {
			ok &= (v >= 0) || (v == Statement.SUCCESS_NO_INFO);
		}
		return ok;
	}
	
	public static void checkBatchResults(int[] res)
	throws SQLException
	{
		boolean ok = checkBatchExecution(res);
		if (!ok) {
			throw new SQLException("Batch results checking error.");
		}
	}

	/**
	 * Executes query and returns the values of the first column.
	 */
	public static Collection<String> getStrings(String query, Connection connection) throws SQLException  {
		List<String> strings = Lists.newArrayList();
		Statement statement = null;
		java.sql.ResultSet resultSet = null;
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			while (resultSet.next())
				strings.add(resultSet.getString(1));
		} finally {
			closeQuietly(resultSet);
			closeQuietly(statement);
		}
		return strings;
	}

	public static byte[] zippedBytes(byte[] bs) throws SQLException {
		GZIPOutputStream gzipStream = null;
		ByteArrayInputStream srcStream = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			gzipStream = new GZIPOutputStream(out);
			srcStream = new ByteArrayInputStream(bs);
			ByteStreams.copy(srcStream, gzipStream);
			// finish writes the gzip trailer into out before toByteArray reads it. An IOException
			// is rethrown as SQLException.
			gzipStream.finish();
		} catch (IOException e) {
			throw new SQLException(e);
		} finally {
			FileUtils.closeQuietly(gzipStream);
			FileUtils.closeQuietly(srcStream);
		}
		return out.toByteArray();
	}
}
