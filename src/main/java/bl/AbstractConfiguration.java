/*
 * Reads one configuration row into a path-to-value map and serves typed lookups from it; the
 * subclass supplies the table name and the row condition. load refetches every non-obsolete schema
 * field in one query, plus any multi-node paths cached earlier. getValue answers from the map; on
 * a miss it queries that single path over a new connection and caches the result. The typed
 * getters turn raw values into defaults instead of nulls.
 */
package bl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.impl.ResultSet;
import common.db.schema.DataSchema;
import common.db.schema.util.PathUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import util.Log;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;

public abstract class AbstractConfiguration {
	private static final Logger log = Logger
			.getLogger(Configuration.class);
	private Map<String, Object> values;
	private boolean valid;

	/**
	 * Multi-node paths cached by earlier getValue calls are gathered before the map is replaced,
	 * so a reload fetches them again rather than dropping them.
	 */
	public synchronized void load(Conn conn) {
		List multi = null;
		if (values != null) {
			multi = Lists.newArrayList();
			for (String s : values.keySet()) {
				if (PathUtils.isMultiNode(s)) {
					multi.add(s);
				}
			}
		}
		values = Maps.newHashMap();
		OldSQLSelectBuilder select = new OldSQLSelectBuilder(getTableName(), conn);
		for (String field : DataSchema.get(getTableName())
				.getFieldNamesNoObsolete()) {
			select.select(field);
		}
		if (multi != null) {
			for (Object path : multi) {
				select.select((String) path);
			}
		}
		select.condition(getCondition());
		try {
			ResultSet rs = new ResultSet(select);
			// With no matching row the map stays empty, but valid is still set to true.
			if (rs.next()) {
				for (int i = 1; i <= rs.getColumnCount(); i++) {
					values.put(rs.getPath(i), rs.getObject(i));
				}
			}
			valid = true;
		} catch (SQLException e) {
			valid = false;
			Log.handleException(log, e);
		}
	}

	protected abstract String getCondition();

	/**
	 * Возвращает имя таблицы, из которой надо получать конфигурационные
	 * значения
	 * 
	 * @return имя таблицы / {@link String}
	 */
	protected abstract String getTableName();

	/**
	 * Возвращает значение конфигурационной переменной по ее идентификатору
	 * 
	 * @param path идентификатор конфигурационной переменной в системе
	 * @return значение переменной / {@link Object}
	 */
	public synchronized Object getValue(String path) {
		Object result = null;
		// containsKey is used rather than a null check, so a cached null is returned without a
		// second query.
		if (values != null && values.containsKey(path)) {
			result = values.get(path);
		} else {
			// Each miss opens its own connection and closes it in finally. If getDB returns null,
			// the result is null and nothing is cached.
			Conn conn = getDB();
			if (conn != null) {
				if (values == null) {
					values = new HashMap<String, Object>();
				}
				OldSQLSelectBuilder select = new OldSQLSelectBuilder(
						getTableName(), conn);
				select.select(path);
				select.condition(getCondition());
				try {
					result = SQL.getObject(conn, select.getStatement());
					values.put(path, result);
				} catch (SQLException e) {
					Log.handleException(log, e);
				} finally {
					Conn.close(conn);
				}
			}
		}
		return result;
	}

	protected Conn getDB() {
		return Conn.create();
	}

	public String getString(String path) {
		Object value = getValue(path);
		return value != null ? value.toString() : "";
	}

	public int getInt(String path) {
		Object value = getValue(path);
		// Only Integer, Byte and Short are converted; any other type, such as Long or BigDecimal,
		// or null yields 0.
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof Byte) {
			return (Byte) value;
		} else if (value instanceof Short) {
			return (Short) value;
		}
		return 0;
	}

	public boolean getBoolean(String path) {
		Object value = getValue(path);
		// Only the exact string "Y" counts as true.
		return value instanceof String && "Y".equals(value);
	}

	public BigDecimal getBigDecimal(String path) {
		Object value = getValue(path);
		return value instanceof BigDecimal ? (BigDecimal) value : null;
	}

	public BigDecimal getCurrency(String path) {
		BigDecimal value = getBigDecimal(path);
		return value != null ? value : BigDecimal.ZERO;
	}

	public boolean isValid() {
		return valid;
	}

}
