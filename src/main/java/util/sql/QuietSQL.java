package util.sql;

import com.google.common.collect.Maps;

import common.base.util.Option;
import common.db.Conn;
import common.db.SimpleResultSet;
import common.db.SqlUtils;
import common.db.impl.SqlSelectBuilder;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import util.Log;

/**
 * Query helpers that log SQLExceptions and return a default (0, "", false, ZERO, -1 or an empty
 * collection) instead of throwing.
 */
public class QuietSQL {
	
	/**
	 * Logs under the SQL class, so these messages share a category with SQL.
	 */
	public static Logger log = Logger.getLogger(SQL.class);
	
	/**
	 * Führt die durch das {@link SQLUpdateBuilder} gegebene SQL-Anweisung aus.
	 * Evtl. Fehler werden protokolliert.
	 * 
	 * @param conn die Datenbankverbindung
	 * @param builder der SQL-Builder
	 * @return die Anzahl der von dem Update betroffenen Objekte
	 * oder <code>-1</code> bei einem Fehler.
	 */
	public static int executeUpdateQuietly(Conn conn, SQLUpdateBuilder builder) {
		return executeUpdateQuietly(conn, builder, log);
	}
	
	/**
	 * Führt die durch das {@link SQLUpdateBuilder} gegebene SQL-Anweisung aus.
	 * Evtl. Fehler werden protokolliert.
	 * 
	 * @param conn die Datenbankverbindung
	 * @param builder der SQL-Builder
	 * @param logger der Logger für evtl. aufkommende Fehler.
	 * @return die Anzahl der von dem Update betroffenen Objekte
	 * oder <code>-1</code> bei einem Fehler.
	 */
	public static int executeUpdateQuietly(Conn conn, SQLUpdateBuilder builder, Logger logger) {
		int i = 0;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// A successful update yields a count of 0 or more, so -1 is never mistaken for a
			// count.
			i = stmt.executeUpdate(builder.getStatement());
		} catch (SQLException se) {
			Log.handleException(logger, se);
			i = -1;
		} finally {
			// Runs on success and failure alike so the statement never stays open.
			SqlUtils.closeQuietly(stmt);
		}
		return i;
	}
	
	/**
	 * Führt das DDL-Statement aus und gibt, im Fehlerfall protokolliert, <code>false</code> zurück.
	 * 
	 * @param conn das Connection-Objekt
	 * @param statement das DDL-Statement
	 * @param logger der Logger um eventuelle Fehler abzufangen
	 * @return <code>true</code>, wenn keine Exception aufgetreten ist, sonst <code>false</code>.
	 */
	public static boolean executeDDLQuietly(Conn conn, String statement, Logger logger) {
		Statement st = null;
		try {
			st = conn.createStatement();
			st.executeUpdate(statement);
		} catch (SQLException e) {
			Log.handleException(logger, statement, e);
			return false;
		} finally {
			SqlUtils.closeQuietly(st);
		}
		return true;
	}
	
	public static Object getObjectQuietly(Conn conn, String statement, Logger logger) {
		// Stays null when the query fails, so callers cannot tell an error from a null result.
		Object o = null;
		try {
			o = SQL.getObject(conn, statement);
		} catch (SQLException e) {
			Log.handleException(logger, e);
		}
		return o;
	}
	/**
	 * Gibt den Wert der ersten Spalte des ersten Resultsets als int zurück.
	 * Evtl. Fehler werden protokolliert.
	 * 
	 * @param conn die Datenbankverbindung
	 * @param statement das SQL-Statement als String
	 * @param logger der Logger für evtl. aufkommende Exceptions
	 * @return der int-Wert oder im Fehlerfall 0.
	 */
	public static int getIntQuietly(Conn conn, String statement, Logger logger) {
		int i = 0;
		Option option;
		try {
			option = SqlUtils.fetchFirstRow(conn, statement);
			if (option.defined()) {
				// The first column is read before closing, because the value is lost once the
				// result set is closed; a NULL gives 0.
				i = ((ResultSet)option.value()).getInt(1);
				SqlUtils.closeResultSetAndStatement((ResultSet)option.value());
			}
		} catch (SQLException se) {
			Log.handleException(logger, se);
		}
		return i;
	}
	
	public static List<Integer> getIntsQuietly(Conn conn, String statement) {
		return getIntsQuietly(conn, statement, log);
	}
	
	/**
	 * Liefert alle Integerwerte, die in der ersten Spalte des ersten ResultSets stehen.
	 * Fehler werden nur protokolliert und unter Umständen eine leere Liste
	 * zurückgegeben.
	 */
	public static List<Integer> getIntsQuietly(Conn conn, String statement, Logger logger) {
		List<Integer> result = new ArrayList<Integer>();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(statement);
			while (rs.next()) {
				// SQL NULL values become 0 here and are indistinguishable from real zeros.
				result.add(rs.getInt(1));
			}
			// Closed only on success; after an exception the statement stays open and the rows
			// read so far are returned.
			rs.close();
			stmt.close();
		} catch (SQLException se) {
			// A null logger suppresses error logging entirely.
			if ((logger) != null) 
				Log.handleException(logger, se);
		}
		return result;
	}
	
	
	public static List<Integer> getIntsQuietly(SqlSelectBuilder builder, Logger logger) {
		return getIntsQuietly(builder.getConnection(), builder.getStatement(), logger);
	}

	public static List<Integer> getIntsQuietly(SqlSelectBuilder builder) {
		return getIntsQuietly(builder, log);
	}
	
	public static String getStringQuietly(SqlSelectBuilder builder) {
		return getStringQuietly(builder.getConnection(), builder.getStatement(), log);
	}
	
	/**
	 * Gibt bei Erfolg den String-Wert der ersten Spalte des ersten Resultsets zurück.
	 * Dieser wird von der Methode und deren Parent-Methoden nicht auf Leer- und
	 * whitespaces überprüft. <code>""</code> wird bei Fehler, Exception, oder Nichtvorhandensein
	 * eines Results zurückgegeben.
	 * 
	 * @param conn die Datenbankverbindung
	 * @param statement das SQL-Statement
	 * @return der String-Wert des ersten Results
	 */
	public static String getStringQuietly(Conn conn, String statement, Logger logger) {
		String s = "";
		Option option;
		try {
			option = SqlUtils.fetchFirstRow(conn, statement);
			if (option.defined()) {
				String res = ((ResultSet)option.value()).getString(1);
				// SQL NULL is reported as "", the same as no row or an error.
				if (res != null)
					s = res;
				SqlUtils.closeResultSetAndStatement((ResultSet)option.value());
			}
		} catch (SQLException se) {
			if (logger != null)
				Log.handleException(logger, se);
		} 
		return s;
	}
	
	public static boolean existsQuietly(SqlSelectBuilder builder) {
		return existsQuietly(builder, log);
	}
	
	/**
	 * Gibt zurück, ob eine übergebene Abfrage per SQL-Statement
	 * das erste Resultset der Ausgabe enthält. Es wird nicht überprüft
	 * ob mehrere oder gar eine leeres Statement zutreffen.
	 *  
	 * @param conn die Datenbankverbindung
	 * @param s das Statement
	 * @param logger der Logger für auftauchende Fehler
	 * @return <code>true</code> wenn Einträge vorhanden sind, sonst <code>false</code>
	 */
	public static boolean existsQuietly(Conn conn, String s, Logger logger) {
		boolean exists = false;
		Option option;
		try {
			option = SqlUtils.fetchFirstRow(conn, s);
			// Only the presence of a first row counts; its contents are not read.
			exists = option.defined();
			if (option.defined()) {
				SqlUtils.closeResultSetAndStatement((ResultSet)option.value());
			}
		} catch (SQLException e) {
			// The statement text is passed along so the log shows which query failed.
			Log.handleException(logger, e, s, null);
		}
		return exists;
	}
	
	
	public static boolean existsQuietly(SqlSelectBuilder builder, Logger logger) {
		return existsQuietly(builder.getConnection(), builder.getStatement(), logger);
	}
	
	/**
	 * Liest den Integer-Wert einer bestimmten Spalte einer bestimmten Tabelle aus.
	 * Evtl. Fehler werden protokolliert.
	 * <br>
	 * Achtung: vorgefertigte Methoden, z. B. für Währungsattribute, bedingen unter
	 * Umständen,  dass bestimmte Tabellenspalten existieren.
	 * 
	 * @param conn die Datenbankverbindung
	 * @param objectName der Objektname
	 * @param id die ID des Objekts
	 * @param attribute der Name der Spalte
	 * @return der int-Wert der Spalte oder 0 bei Fehler.
	 */
	public static int getIntQuietly(Conn conn, String objectName, int id, String attribute) {
 		return getIntQuietly(conn, objectName, id, attribute, log);
	}
	
	public static int getIntQuietly(Conn conn, String objectName, int id, String attribute, Logger logger) {
		// Builds roughly "select attribute from objectName where id = ?"; with no matching row the
		// result is 0.
		SqlSelectBuilder builder = new OldSQLSelectBuilder(objectName, conn);
		builder.select(attribute);
		builder.condition("id", id);
		return getIntQuietly(conn, builder.getStatement(), logger);
	}
	
	/**
	 * Liest den String-Wert einer bestimmten Spalte einer bestimmten Tabelle aus.
	 * Evtl. Fehler werden protokolliert.
	 * 
	 * @param conn die Datenbankverbindung
	 * @param objectName der Objektname
	 * @param id die ID des Objekts
	 * @param attribute der Name der Spalte
	 * @return der String-Wert der Spalte oder "" bei Fehler.
	 */
	public static String getStringQuietly(Conn conn, String objectName, int id, String attribute, Logger logger) {
		SqlSelectBuilder builder = new OldSQLSelectBuilder(objectName, conn);
		builder.select(attribute);
		builder.condition("id", id);
		return getStringQuietly(conn, builder.getStatement(), logger);
	}
	
	public static BigDecimal getCurrencyQuietly(Conn conn, String objectName, int id, String attribute) {
		SqlSelectBuilder builder = new OldSQLSelectBuilder(objectName, conn);
		builder.select(attribute);
		builder.condition("id", id);
		return getCurrencyQuietly(builder);
	}
	
	/**
	 * Liest den Boolean-Wert einer bestimmten Spalte einer bestimmten Tabelle aus.
	 * Evtl. Fehler werden protokolliert.
	 * 
	 * @param conn die Datenbankverbindung
	 * @param objectName der Objektname
	 * @param id die ID des Objekts
	 * @param attribute der Name der Spalte
	 * @return der Boolean-Wert der Spalte oder <code>false</code> bei Fehler.
	 */
	public static boolean getBooleanQuietly(Conn conn, String objectName, int id, String attribute) {
		SqlSelectBuilder builder = new OldSQLSelectBuilder(objectName, conn);
		builder.select(attribute);
		builder.condition("id", id);
		return getBooleanQuietly(builder, log);
	}
	
	public static List<String> getStringsQuietly(Conn conn, String statement, Logger logger) {
		List<String> result = new ArrayList<String>();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(statement);
			while (rs.next()) {
				// SQL NULL becomes "", so the list has exactly one entry per row read.
				result.add(rs.getString(1) != null ? rs.getString(1) : "");
			}
			rs.close();
			stmt.close();
		} catch (SQLException se) {
			if ((logger) != null) 
				Log.handleException(logger, se);
		}
		return result;
	}
	
	public static List<String> getStringsQuietly(SqlSelectBuilder builder, Logger logger) {
		return getStringsQuietly(builder.getConnection(), builder.getStatement(), logger);
	}
	
	/**
	 * Führt ein Select-Statement aus und gibt den Wert der ersten Spalte des
	 * ersten Datensatzes als {@link BigDecimal} zurück, bzw., im Fehlerfall
	 * oder bei <code>null</code> {@link BigDecimal#ZERO}.
	 * 
	 * @param builder SQL-Request
	 * @return einen Wert als {@link BigDecimal} 
	 * oder {@link BigDecimal#ZERO}
	 */
	public static BigDecimal getBigDecimalQuietly(SqlSelectBuilder builder) {
		BigDecimal value = null;
		Option result;
		try {
			result = SqlUtils.fetchFirstRow(builder.getConnection(), builder.getStatement());
			if (result.defined()) {
				value = ((ResultSet)result.value()).getBigDecimal(1);
				SqlUtils.closeResultSetAndStatement((ResultSet)result.value());
			}
		} catch (SQLException se) {
			if (log != null)
				Log.handleException(log, se);
		}
		// NULL, no row and errors all give BigDecimal.ZERO, never null.
		return value == null ? BigDecimal.ZERO : value;
	}
	
	/**
	 * Führt ein Select-Statement aus und gibt den Wert der ersten Spalte des
	 * ersten Datensatzes als int zurück, bzw., im Fehlerfall 0.
	 * 
	 * @param builder SQL-Request
	 * @return einen Integer-Wert
	 */
	public static int getIntQuietly(SqlSelectBuilder builder) {
		return getIntQuietly(builder, log);
	}
	
	public static int getIntQuietly(SqlSelectBuilder builder, Logger logger) {
		return getIntQuietly(builder.getConnection(), builder.getStatement(), logger);
	}
	
	public static int getIntQuietly(Conn conn, String sql) {
		return getIntQuietly(conn, sql, log);
	}
	
	/**
	 * Führt ein Select-Statement aus und gibt den Wert der ersten Spalte des
	 * ersten Datensatzes als {@link BigDecimal} zurück, bzw., im Fehlerfall
	 * <code>0</code>.
	 * 
	 * @param builder SQL-Request
	 * @return einen Wert als {@link BigDecimal} 
	 * oder {@link BigDecimal#ZERO}
	 */
	public static BigDecimal getCurrencyQuietly(SqlSelectBuilder builder) {
		BigDecimal value = getBigDecimalQuietly(builder);
		// getBigDecimalQuietly already never returns null, so this check never changes the result.
		return value == null ? BigDecimal.ZERO : value;
	}
	
	public static boolean getBooleanQuietly(SqlSelectBuilder builder, Logger logger) {
		boolean value = false;
		SimpleResultSet result = new SimpleResultSet(builder, logger);
		// Only the first row is read; with no row the result is false.
		if (result.next()) {
			value = result.getBoolean(1);
		}
		return value;
	}
	
	public static Map<Integer, String> getIntToStringQuietly(SqlSelectBuilder builder, Logger logger) {
		Map<Integer, String> map = Maps.newHashMap();
		SimpleResultSet result = new SimpleResultSet(builder, logger);
		while (result.next()) {
			// Duplicate keys keep the last row's value, and the hash map does not keep row order.
			map.put(result.getInt(1), result.getString(2));
		}
		return map;
	}
	
	/**
	 * Findet das erste Objekt, bei dem der Wert der gesuchten Zeile auf das übergebene Objekt zutrifft.
	 * @param expression der Wert, nach dem gesucht wird
	 * @return die ID des Objekts, das bei der Suche gefunden wurde oder 0, wenn kein Objekt gefunden wurde
	 */
	public static int getIdQuietly(Conn conn, String table, String column, String expression) {
		SqlSelectBuilder builder = new OldSQLSelectBuilder(table, conn);
		builder.select("id");
		builder.condition(column, expression);
		// Returns 0 when nothing matches, which assumes 0 is never a real id.
		return getIntQuietly(builder);
	}
	
	public static int getIdQuietly(Conn conn, String table, String column, int expression) {
		SqlSelectBuilder builder = new OldSQLSelectBuilder(table, conn);
		builder.select("id");
		builder.condition(column, expression);
		return getIntQuietly(builder);
	}
	
	public static String getStringQuietly(Conn conn, String table, int id, String column) {
		return getStringQuietly(conn, table, id, column, log);
	}
	
	/**
	 * Macht ein getDate mit einem SQL Statement builder.
	 * 
	 * @param builder der SQL-Builder
	 * @param logger der Logger, falls Exceptions abgefangen werden.
	 * @return der Datumswert
	 */	
	public static Date getDateQuietly(SqlSelectBuilder builder, Logger logger) {
		return SQL.getDate(builder.getConnection(), builder.getStatement(), logger);
	}
	
	/**
	 * Macht ein getDate mit einem SQL Statement builder.
	 * 
	 * @param builder der SQL-Builder
	 * @return der Datumswert
	 */	
	public static Date getDateQuietly(SqlSelectBuilder builder) {
		return getDateQuietly(builder, log);
	}
	
	/**
	 * Führt ein Select-Statement aus und gibt alle Werte der ersten Spalte als Mapping zur zweiten Spalte zurück, 
	 * bzw., im Fehlerfall die bis dahin gelesenen Werte.
	 * <b>Die erste Spalte muss vom Typ INT sein, die zweite ebenso.</b>
	 * @return ein Mapping
	 */
	public static Map<Integer, Integer> getIntToIntMapQuietly(Conn conn, String statement, Logger logger) {
		// A LinkedHashMap keeps the row order; a repeated key keeps its first position but takes
		// the last value.
		Map <Integer, Integer> result = new LinkedHashMap <Integer, Integer>();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(statement);
			while(rs.next()){
				result.put(rs.getInt(1), rs.getInt(2));
			}
			rs.close();
			stmt.close();
		} catch (SQLException se) {
			if ((logger) != null) 
				Log.handleException(logger, se);
		}
		return result;
	}
}
