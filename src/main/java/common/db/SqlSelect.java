/*
 * Builds and runs a SELECT against one table through a SqlSelectBuilder, then reads its rows.
 * Callers add selected columns, aliases, conditions and sort order. Conditions and their bound
 * parameters build up in a Conditions object. They reach the builder only when the query is
 * prepared: applyConditions is called from next, isEmpty and getDebugStatement. The first next()
 * opens the result set held in rs, and the getters read the current row from it. Several
 * single-value getters, when no row has been fetched yet, fetch the first row themselves, read it
 * and close the result set.
 */
package common.db;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.Guid;
import common.base.HasId;
import common.base.Money;
import common.base.WrappedInt;
import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.base.util.Option;
import common.base.util.StringUtils;
import common.date.LocalDateInterval;
import common.date.OptDate;
import common.date.OptDateTime;
import common.date.OptTime;
import common.db.impl.SqlSelectBuilder;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * This class constructs SELECT statements
 */
public class SqlSelect implements IDatasource {

	/**
	 * Holds the table schema, selected paths and ordering, and receives the conditions and
	 * parameters just before the statement runs.
	 */
	private final SqlSelectBuilder selectBuilder;
	/**
	 * Null until the first next() call. After that, getters read the current row from it. It stays
	 * set after close().
	 */
	protected common.db.impl.ResultSet rs;

	/**
	 * Square brackets wrap every column name this class writes, so a field "order" becomes
	 * "[order]".
	 */
	private static final String LEFT_QUOTE = "[";
	private static final String RIGHT_QUOTE = "]";

	/**
	 * Path chosen by the most recent select call; it is the column that as() names.
	 */
	private String lastSelectPath;

	/**
	 * Maps alias to selected path. Null until the first as() call, and passed to every ResultSet
	 * this class opens.
	 */
	private Map<String, String> aliases;
	/**
	 * Inverse of aliases. Built once, on the first getAlias call, and never rebuilt after that.
	 */
	private Map<String, String> reversedAliases;

	/**
	 * Condition strings and their parameters, kept in the order they were added so the
	 * placeholders and values line up.
	 */
	protected Conditions conditions = new Conditions();

	/**
	 * For example, create("t", "name", "id", 5, cn) selects name where [id] = ? with 5 bound.
	 */
	public static SqlSelect create(String table, String field, String condition, int param, Conn cn) {
		SqlSelect sel = new SqlSelect(table, cn);
		sel.select(field);
		sel.condition(condition, param);
		return sel;
	}

	public SqlSelect(String table, Conn conn, DataSchema schema) {
		// The table name is resolved to its object schema, which selectAll and conditionEmpty
		// later consult.
		selectBuilder = new SqlSelectBuilder(schema.getObject(table), conn, schema);
	}

	public SqlSelect(String table, Conn conn) {
		this(table, conn, DataSchema.self());
	}

	public String getDebugStatement() {
		// Conditions live in the conditions object until applied, so they must be pushed into the
		// builder before the statement text includes them.
		applyConditions();
		return selectBuilder.getDebugStatement();
	}

	public void distinct() {
		selectBuilder.distinct();
	}

	public void selectAll() {
		// Goes through select(), so lastSelectPath ends on the last non-obsolete field.
		for (String name : selectBuilder.getObjectSchema().getFieldNamesNoObsolete()) {
			select(name);
		}
	}

	/**
	 * A consequent 'as' call will create an alias for this last selected column.
	 */
	public SqlSelect select(String s, String... more) {
		// Paths reach the builder in argument order, and lastSelectPath follows along. After
		// select("a", "b"), a call to as() names "b".
		selectBuilder.select(s);
		lastSelectPath = s;
		for (String ss : more) {
			selectBuilder.select(ss);
			lastSelectPath = ss;
		}
		return this;
	}

	public SqlSelect select(Aggregate aggregate, String table) {
		// Here the table argument becomes the target of a later as().
		selectBuilder.select(aggregate, table);
		lastSelectPath = table;
		return this;
	}

	public void select(Iterable<String> columns) {
		// Unlike the other select methods, this leaves lastSelectPath unchanged, so a following
		// as() names the previously selected column.
		selectBuilder.select(columns);
	}

	public SqlSelect as(String alias) {
		if (StringUtils.isEmpty(lastSelectPath)) {
			return this; // Avoid setting the alias if nothing has been selected
		}
		if (aliases == null) {
			aliases = Maps.newHashMap();
		}
		// Reusing an alias replaces its path. Two aliases may point to the same path.
		aliases.put(alias, lastSelectPath);
		return this;
	}

	public void condition(String condition) {
		// Added verbatim with no parameters, so it must not contain placeholders unless they are
		// bound separately.
		conditions.add(condition);
	}

	public void weakCondition(String condition) {
		conditions.add(condition);
		// applyConditions sends conditions marked weak to selectBuilder.weakCondition instead of
		// condition.
		conditions.markLastConditionAsWeak();
	}

	public void condition(String fieldName, Collection<? extends Number> numbers) {
		// An empty collection adds no condition at all.
		if (numbers.isEmpty()) {
			return;
		}
		conditions.add(fieldName, numbers);
	}

	public void conditionWithStrings(String field, Collection<String> values) {
		if (values.isEmpty()) {
			return;
		}
		conditions.addStringCondition(field, values, false);
	}

	/**
	 * create a condition for the in operator
	 */
	public static StringBuilder createListCondition(String field, int numParams) {
		// For example, field "id" with 3 params gives "[id] in (?,?,?)". With 0 params it gives
		// "[id] in ()".
		StringBuilder sb = q(field).append(" in (");
		for (int i = 0; i < numParams; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		sb.append(")");
		return sb;
	}

	public void conditionWithParam(String sqlPredicate, Object param) {
		// A null value becomes a test for the field's empty value, chosen by the schema in
		// conditionEmpty.
		if (param == null) {
			conditionEmpty(sqlPredicate);
		} else {
			// Gives "[path] = ?", then binds the value to that placeholder.
			conditions.add(quote(sqlPredicate, " = ?"));
			addParam(param);
		}
	}

	/**
	 * The condition must hold one ? per value. Values are bound in order: param1, then param2,
	 * then the rest.
	 */
	public void conditionWithParams(String condition, Object param1, Object param2, Object... params) {
		conditions.add(condition);
		addParam(param1);
		addParam(param2);
		for (Object param : params) {
			addParam(param);
		}
	}

	/**
	 * Values are bound in iteration order, so the collection's order must match the ? positions in
	 * the condition.
	 */
	public void conditionWithParamList(String condition, Collection<? extends Object> params) {
		conditions.add(condition);
		for (Object param : params) {
			addParam(param);
		}
	}

	/**
	 * Convenience method to select a record by its id
	 */
	public SqlSelect withId(int id) {
		condition("id", id);
		return this;
	}

	/**
	 * The int is boxed and bound through conditionWithParam, so it is never treated as null.
	 */
	public void condition(String fieldName, int value) {
		conditionWithParam(fieldName, value);
	}

	public void condition(String fieldName, long value) {
		conditionWithParam(fieldName, value);
	}

	public void condition(String fieldName, boolean value) {
		// XXX: Consider eliminating this method and always require it to be made explicit if a numerical or boolean field
		conditionWithParam(fieldName, value ? "Y" : "N");
	}

	/**
	 * Convenience method to add a condition based on a set of ids.
	 */
	public void condition(String columnName, HasId... hasIds) {
		// No objects adds nothing. One object uses equality. More objects go to the
		// number-collection overload, so ids 4 and 7 become the list [4, 7].
		if (hasIds.length == 0) {
			return;
		}
		if (hasIds.length == 1) {
			condition(columnName, hasIds[0].getId());
			return;
		}
		List<Integer> list = Lists.newArrayListWithCapacity(hasIds.length);
		for (HasId hasId : hasIds) {
			list.add(hasId.getId());
		}
		condition(columnName, list);
	}

	public void not(String field, int value) {
		// Gives "[field] <> ?" with the int bound.
		conditions.add(quote(field, " <> ?"));
		addParam(value);
	}

	public void not(String field, Collection<Integer> values) {
		// An empty collection adds no condition.
		if (!values.isEmpty()) {
			conditions.addNegative(field, values);
		}
	}

	public void notIds(String table, Collection<? extends common.base.HasId> values) {
		// Maps the objects to their ids, then delegates, so an empty collection adds nothing.
		not(table, values.stream().map(common.base.HasId::getId).collect(Collectors.toList()));
	}

	public void not(String field, String value) {
		// Null is compared as the empty string: "[field] <> ?" with "" bound.
		if (value == null) {
			value = "";
		}
		conditions.add(quote(field, " <> ?"));
		addParam(value);
	}

	public void notNull(String field) {
		conditions.add(quote(field, " is not null"));
	}

	public void isNull(String field) {
		conditions.add(quote(field, " is null"));
	}

	public void not(String field, HasId hasId) {
		not(field, hasId.getId());
	}

	public void condition(String field, String value) {
		conditionWithParam(field, value);
	}

	public void condition(String fieldName, Date javaDate) {
		// The same date is used as both bounds. For a plain Date, the range covers that whole day.
		condition(fieldName, javaDate, javaDate);
	}

	public void conditionBefore(String fieldName, LocalDate date) {
		// Strictly before the start of the given day in the system default time zone.
		conditions.add(LEFT_QUOTE + fieldName + RIGHT_QUOTE + " < ?");
		conditions.addParam(date.atStartOfDay(ZoneId.systemDefault()));
	}

	public void condition(String fieldName, LocalDate date) {
		condition(fieldName, date, date);
	}

	public void conditionInt(String fieldName, LocalDate date) {
		// Compares against the integer produced by DateUtils.encode, which is written into the SQL
		// as a literal rather than bound.
		conditions.add(LEFT_QUOTE + fieldName + RIGHT_QUOTE + " = " + DateUtils.encode(date));
	}

	public void condition(String fieldName, LocalDate dateFrom, LocalDate dateTo) {
		// Inclusive of both days through a half-open range. With from = to = day D, it matches D
		// 00:00 <= field < (D+1) 00:00 in the system default zone.
		conditions.add(LEFT_QUOTE + fieldName + RIGHT_QUOTE + " >= ? and [" + fieldName + "] < ?");
		conditions.addParam(dayStart(dateFrom));
		conditions.addParam(followingDayStart(dateTo));
	}

	public void condition(String fieldName, OptDate optDateFrom, OptDate optDateTo) {
		// Both present gives a range. Only from gives a lower bound. Only to gives an exclusive
		// bound at the next day's start. Neither gives no condition.
		if (optDateFrom.isPresent()) {
			if (optDateTo.isPresent()) {
				conditions.add(LEFT_QUOTE + fieldName + RIGHT_QUOTE + " >= ? and [" + fieldName + "] < ?");
				conditions.addParam(dayStart(optDateFrom.orNull()));
				conditions.addParam(followingDayStart(optDateTo.orNull()));
			} else {
				conditions.add(LEFT_QUOTE + fieldName + RIGHT_QUOTE + " >= ?");
				conditions.addParam(dayStart(optDateFrom.orNull()));
			}
		} else if (optDateTo.isPresent()) {
			conditions.add(LEFT_QUOTE + fieldName + RIGHT_QUOTE + " < ?");
			conditions.addParam(followingDayStart(optDateTo.orNull()));
		}
	}

	public static ZonedDateTime followingDayStart(LocalDate date) {
		// Adding one day before taking the start of day is what makes the end date inclusive when
		// it is used with "<".
		return date.plusDays(1).atStartOfDay(ZoneId.systemDefault());
	}

	public static ZonedDateTime dayStart(LocalDate date) {
		return date.atStartOfDay(ZoneId.systemDefault());
	}

	/**
	 * Add a range condition to this query. The <code>beginDate</code> and <code>endDate</code> are both <i>inclusive</i> unless
	 * there are Datetime objects passed (See Below). So for the SQL <p><code>[field] >= beginDate AND [field] < endDate</code>.
	 * <p>
	 * Date objects are trimmed (time, but not timezone is removed) whereas Datetime objects are used as-is.
	 */
	public void condition(String fieldName, Date beginDate, Date endDate) {
		// With both bounds null, no condition is added.
		if (beginDate == null && endDate == null) {
			return;
		}
		if (beginDate != null) {
			// A Datetime keeps its time as a Timestamp. Any other Date is cut back to midnight of
			// its day.
			if (beginDate instanceof Datetime) {
				beginDate = new java.sql.Timestamp(beginDate.getTime());
			} else {
				beginDate = removeTime(beginDate);
			}
		}
		if (endDate != null) {
			if (endDate instanceof Datetime) {
				// If the date is an instance of Datetime then we have interest in the time part,
				// and hence we do not adjust the day.
				// Also note that we do not continue using the Datetime class but convert it to the
				// SQL timestamp class
				endDate = new java.sql.Timestamp(endDate.getTime());
			} else {
				// A plain end date moves to midnight of the next day, so the "<" in conditionDate
				// still includes the whole end day.
				endDate = removeTime(DateUtils.nextDay(endDate));
			}
		}
		conditionDate(fieldName, beginDate, endDate);
	}

	public void conditionTimestamp(String fieldName, Timestamp after, Timestamp beforeExcl) {
		// Both timestamps are used as given: after is inclusive, beforeExcl is exclusive, and
		// either may be null.
		conditionDate(fieldName, after, beforeExcl);
	}

	private void conditionDate(String fieldName, Date begin, Date end) {
		// Builds "[f] >= ?", "[f] < ?" or both joined by "and". Each parameter is added right
		// after its placeholder, so the order matches.
		StringBuilder sb = new StringBuilder();
		if (begin != null) {
			sb.append(q(fieldName)).append(" >= ?");
			addParam(begin);
		}
		if (end != null) {
			if (begin != null) {
				sb.append(" and ");
			}
			sb.append(q(fieldName)).append(" < ?");
			addParam(end);
		}
		this.conditions.add(sb.toString());
	}

	private java.sql.Date removeTime(Date date) {
		// Null passes through. Otherwise the value is cut to DateUtils.midnight and wrapped as
		// java.sql.Date.
		return date == null ? null : new java.sql.Date(DateUtils.midnight(date).getTime());
	}

	/**
	 * Add a condition that tests the field with an empty string or the actual data type's null value (such as 0
	 * for integer fields) if the argument is null.
	 */
	public void conditionEmpty(String sqlPredicate) {
		// Looks up the field schema by path, including sub-objects. Nullable fields get "[path] is
		// null" with no parameter. Other fields are compared with the field's null value, bound as
		// a parameter.
		FieldSchema field = selectBuilder.getObjectSchema().getFieldByPathIncludingSubs(sqlPredicate);
		String condition;
		if (field.acceptsNull()) {
			// quote adds the missing space, giving "[path] is null".
			condition = quote(sqlPredicate, "is null");
		} else {
			condition = quote(sqlPredicate, " = ?");
			Object param = field.getNullValue();
			addParam(param);
		}
		conditions.add(condition);
	}

	/**
	 * Add the specified sort order.
	 */
	public void orderBy(String columnName) {
		selectBuilder.orderBy(columnName);
	}

	public void orderBy(Collection<String> paths) {
		selectBuilder.orderBy(paths);
	}

	public void orderByDesc(Collection<String> paths) {
		selectBuilder.orderByDesc(paths);
	}

	public void orderByDesc(String path) {
		selectBuilder.orderByDesc(path);
	}

	private void addParam(Object param) {
		// Every parameter goes into conditions, so its position follows the order in which
		// conditions were added.
		conditions.addParam(param);
	}

	/**
	 * Quote a column name, which may be necessary if it is a reserved word.
	 */
	static public StringBuilder q(StringBuilder sb, String fieldName) {
		// Appends to the caller's builder and returns the same builder for chaining.
		sb.append(LEFT_QUOTE).append(fieldName).append(RIGHT_QUOTE);
		return sb;
	}

	static public StringBuilder q(String fieldName) {
		return q(new StringBuilder(), fieldName);
	}

	public static String quote(String field, String predicate) {
		// A space is inserted only when the predicate lacks one. quote("name", "like ?") gives
		// "[name] like ?", and quote("name", " = ?") gives "[name] = ?".
		return new StringBuilder(LEFT_QUOTE).append(field)
			.append(RIGHT_QUOTE)
			.append(predicate.startsWith(" ") ? "" : " ")
			.append(predicate)
			.toString();
	}

	public boolean isEmpty() throws SQLException {
		applyConditions();
		// Runs the query on a separate result set, reads at most one row and closes it, leaving rs
		// untouched.
		common.db.impl.ResultSet resultSet = new common.db.impl.ResultSet(selectBuilder, aliases);
		boolean b;
		try {
			b = !resultSet.next();
		} finally {
			resultSet.close();
		}
		return b;
	}

	public boolean notEmpty() throws SQLException {
		return !isEmpty();
	}

	public boolean next() throws SQLException {
		// The first call applies the conditions and opens the result set. Later calls only advance
		// it.
		if (rs == null) {
			applyConditions();
			rs = new common.db.impl.ResultSet(selectBuilder, aliases);
		}
		try {
			return rs.next();
		} catch (SQLException ex) {
			// The SQLException is wrapped together with the builder's statement.
			throw enhanceEx(ex);
		}
	}

	private EnhancedSqlException enhanceEx(SQLException ex) {
		// Pairs the failure with the statement text from the builder.
		EnhancedSqlException exception = new EnhancedSqlException(ex, selectBuilder.getStatement());
		exception.fillInStackTrace();
		return exception;
	}

	public void close() {
		if (rs != null) {
			rs.close();
		}
	}

	@Override
	public int getInt(String columnName) throws SQLException {
		// With no row fetched yet, reads the first row and closes the result set, returning 0 when
		// there is no row. Otherwise reads the current row.
		int value = 0;
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getInt(columnName);
				}
			} finally {
				close();
			}
		} else {
			value = rs.getInt(columnName);
		}
		return value;
	}

	public int getInt(int columnIndexOneBased) throws SQLException {
		// Needs a prior next(); reads straight from rs.
		return rs.getInt(columnIndexOneBased);
	}

	public long getLong(String columnName) throws SQLException {
		long value = 0;
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getLong(columnName);
				}
			} finally {
				close();
			}
		} else {
			value = rs.getLong(columnName);
		}
		return value;
	}

	public String getString(int columnIndex) throws SQLException {
		// Returns "" when there is no row. This self-fetching path closes rs directly instead of
		// calling close().
		String value = "";
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getString(columnIndex);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} else {
			value = rs.getString(columnIndex);
		}
		return value;
	}

	@Override
	public Object getValue(String columnName) throws SQLException {
		return getObject(columnName);
	}

	public Object getValue(String columnName, Class<?> type) throws SQLException {
		// Picks a typed getter by exact class. Any class not listed falls back to
		// getValue(columnName), which reads the raw object.
		return type == String.class ? getString(columnName)
				: type == Integer.class ? getInt(columnName)
						: type == Boolean.class ? getBoolean(columnName)
								: type == Money.class ? getMoney(columnName)
										: type == BigDecimal.class ? getBigDecimal(columnName)
												: type == OptDate.class ? getOptDate(columnName)
														: getValue(columnName);
	}

	@Override
	public String getString(String columnName) throws SQLException {
		String value = "";
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getString(columnName);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} else {
			value = rs.getString(columnName);
		}
		return value;
	}

	public Datetime getDatetime(String columnName) throws SQLException {
		Datetime value = null;
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getDatetime(columnName);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} else {
			value = rs.getDatetime(columnName);
		}
		return value;
	}

	public Optional<ZonedDateTime> getZonedDateTime(String columnName) throws SQLException {
		Optional<ZonedDateTime> date = Optional.empty();
		if (rs == null) {
			try {
				if (next()) {
					date = rs.getZonedDateTime(columnName);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} else {
			date = rs.getZonedDateTime(columnName);
		}
		return date;
	}

	public Optional<LocalDate> getLocalDate(String columnName) throws SQLException {
		// Inherits the fetch-first behaviour of getZonedDateTime and keeps only the date part.
		Optional<ZonedDateTime> zonedDateTime = getZonedDateTime(columnName);
		return zonedDateTime.map(ZonedDateTime::toLocalDate);
	}

	public OptDateTime getOptDateTime(String columnName) throws SQLException {
		// A missing value becomes OptDateTime.none().
		return getZonedDateTime(columnName).map(OptDateTime::of).orElseGet(OptDateTime::none);
	}

	public OptDate getOptDate(String columnName) throws SQLException {
		Optional<LocalDate> localDate = getLocalDate(columnName);
		return OptDate.optDate(localDate);
	}

	public OptDate getIntLocalDate(String columnName) throws SQLException {
		// The column holds the integer date encoding that DateUtils.decode turns back into an
		// OptDate.
		int encodedDate = getInt(columnName);
		return DateUtils.decode(encodedDate);
	}

	public Date getJavaDate(int columnOneBased) throws SQLException {
		return rs.getDate(columnOneBased);
	}

	/**
	 * Value can be null!
	 */
	@Override
	public Date getJavaDate(String columnName) throws SQLException {
		Date value = null;
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getJavaDate(columnName);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} else {
			value = rs.getJavaDate(columnName);
		}
		return value;
	}

	public common.date.Date getDate(String columnName) throws SQLException {
		Date javaDate = getJavaDate(columnName);
		// Both a null value and a date outside the range accepted by common.date.Date give null.
		if (javaDate == null || !common.date.Date.checkRange(javaDate)) {
			return null;
		}
		return common.date.Date.of(javaDate);
	}

	public Option<common.date.Date> getOptionalDate(String columnName) throws SQLException {
		return Option.of(getDate(columnName));
	}

	@Override
	public boolean getBoolean(String columnName) throws SQLException {
		boolean value = false;
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getBoolean(columnName);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} else {
			value = rs.getBoolean(columnName);
		}
		return value;
	}

	public Object getObject(String columnName) throws SQLException {
		return rs.getObject(columnName);
	}

	public Object getObject(int columnOneBased) throws SQLException {
		return rs.getObject(columnOneBased);
	}

	/**
	 * return a list of Integer objects
	 */
	public List<Integer> getIntList(String columnName) throws SQLException {
		// Reads every remaining row, so it leaves the result set positioned past the end.
		List<Integer> list = Lists.newArrayList();
		while (next()) {
			list.add(rs.getInt(columnName));
		}
		return list;
	}

	/**
	 * return a list of all strings
	 */
	public List<String> getStrings(String columnName) throws SQLException {
		List<String> list = Lists.newArrayList();
		while (next()) {
			list.add(rs.getString(columnName));
		}
		return list;
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return rs.getBigDecimal(columnName);
	}

	public BigDecimal getCurrency(String columnName) throws SQLException {
		// Defaults to BigDecimal.ZERO when there is no row.
		BigDecimal value = BigDecimal.ZERO;
		if (rs == null) {
			try {
				if (next()) {
					value = rs.getCurrency(columnName);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} else {
			value = rs.getCurrency(columnName);
		}
		return value;
	}

	public Map<String, Integer> getStringToInt() throws SQLException {
		Map<String, Integer> map = Maps.newHashMap();
		while (next()) {
			// Column 1 is the key and column 2 the value. Because rs is open inside the loop, the
			// getters read the current row. A repeated key keeps the value from its last row.
			map.put(getString(1), getInt(2));
		}
		return map;
	}

	public Map<Integer, String> getIntToString() throws SQLException {
		Map<Integer, String> map = Maps.newHashMap();
		while (next()) {
			map.put(getInt(1), getString(2));
		}
		return map;
	}

	public Map<Integer, Integer> getIntToInt() throws SQLException {
		Map<Integer, Integer> map = Maps.newHashMap();
		while (next()) {
			map.put(getInt(1), getInt(2));
		}
		return map;
	}

	public Multimap<Integer, Integer> getIntToIntMultimap() throws SQLException {
		// HashMultimap keeps each key-value pair only once, so duplicate rows collapse.
		Multimap<Integer, Integer> map = HashMultimap.create();
		while (next()) {
			map.put(getInt(1), getInt(2));
		}
		return map;
	}

	public InputStream getInputStream(String columnName) throws SQLException {
		try {
			// The column is read as gzip-compressed data. An IOException from the stream, for
			// example a bad header, is rethrown as SQLException.
			return new GZIPInputStream(getDirectInputStream(columnName));
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public InputStream getDirectInputStream(String columnName) throws SQLException {
		return rs.getBinaryStream(columnName);
	}

	/**
	 * Return a map of field names to values of the current record. Most useful in debugging/unit tests
	 * or to read in an entire table.<p/>
	 * <p/>
	 * Note that contrary to what one might expect ResultSet implementations do not store all the fields of the selected
	 * record in memory but only the ones explicitly selected. Hence only those can be read and returned.
	 */
	public Map<String, Object> getValues() throws SQLException {
		// One entry per selected path, each read from the current row, so next() must have been
		// called.
		Collection<String> selectedColumns = selectBuilder.getSelectedPaths();
		Map<String, Object> expectedSize = Maps.newHashMapWithExpectedSize(selectedColumns.size());
		for (String name : selectedColumns) {
			expectedSize.put(name, getObject(name));
		}
		return expectedSize;
	}

	public String getPath(int colIdxOneBased) {
		// Converts the one-based column index to the builder's zero-based list.
		return selectBuilder.getSelected(colIdxOneBased - 1);
	}

	public String getAlias(String columnName) {
		// Returns one alias for the path. When several aliases point to the same path, the inverse
		// map keeps only the last one met during hash iteration.
		if (aliases != null) {
			if (reversedAliases == null) {
				reversedAliases = Maps.newHashMapWithExpectedSize(aliases.size());
				for (Map.Entry<String, String> entry : aliases.entrySet()) {
					reversedAliases.put(entry.getValue(), entry.getKey());
				}
			}
			return reversedAliases.get(columnName);
		}
		return null;
	}

	/**
	 * return a list of DB column names within this select
	 */
	public Collection<String> getColumns() {
		// Returns a snapshot, so later select calls do not change it.
		return ImmutableList.copyOf(selectBuilder.getSelectedPaths());
	}

	/**
	 * TODO: This method is quite inefficient since it copies an entire map on each call.
	 * return a list of DB column names AND aliased columns within this select
	 *
	 * @see #getColumns()
	 */
	public List<String> getColumnsAndAliases() {
		List<String> list = Lists.newArrayList();

		// For each selected path, its aliases come first and then the path itself.
		// select("name").as("n") yields ["n", "name"].
		Multimap<String, String> colMap = getColumnAliases();
		Collection<String> cols = selectBuilder.getSelectedPaths();
		for (String fieldName : cols) {
			if (colMap.containsKey(fieldName)) {
				list.addAll(colMap.get(fieldName));
			}
			list.add(fieldName);
		}
		return list;
	}

	private Multimap<String, String> getColumnAliases() {
		Multimap<String, String> colMap;
		// Both branches produce an empty-capable multimap, so callers never see null.
		if (aliases != null && !aliases.isEmpty()) {
			colMap = ArrayListMultimap.create();
			for (Map.Entry<String, String> entry : aliases.entrySet()) {
				// add to the column map, the reverse relationship from the aliases map
				colMap.put(entry.getValue(), entry.getKey());
			}
		} else {
			colMap = ArrayListMultimap.create();
		}
		return colMap;
	}

	/**
	 * return the name of the database table associated with this result set
	 */
	public String getSource() {
		return selectBuilder.getTableName();
	}

	/**
	 * return the number of columns in this result set
	 */
	public int getColumnCount() {
		return rs.getColumnCount();
	}

	private void applyConditions() {

		// Each condition goes to weakCondition or condition, depending on the mark it got when
		// added.
		for (String condition : conditions.getConditions()) {
			if (conditions.isWeak(condition)) {
				selectBuilder.weakCondition(condition);
			} else {
				selectBuilder.condition(condition);
			}
		}

		// All parameters are handed over in one call, in the order they were added.
		if (conditions.getParams().size() > 0) {
			selectBuilder.addParams(conditions.getParams());
		}
	}

	public void addConditions(Conditions newConditions) {
		conditions.add(newConditions);
	}

	public Conditions getConditions() {
		// Returns the live object, so changes to it affect this query.
		return conditions;
	}

	public SqlSelect conditionOr(List<String> conditions) {
		if (conditions.isEmpty()) {
			return this;
		}

		// ["a = 1", "b = 2"] becomes "(a = 1 or b = 2)". No parameters are bound here.
		StringBuilder sb = new StringBuilder();
		sb.append("(");

		boolean isFirst = true;
		for (String condition : conditions) {
			if (!isFirst) {
				sb.append(" or ");
			} else {
				isFirst = false;
			}
			sb.append(condition);
		}

		sb.append(")");
		condition(sb.toString());
		return this;
	}

	/**
	 * Convenience method for making the next condition weak.
	 */
	public SqlSelect weak() {
		// Marks whichever condition is added next as weak, so it must come right before that call.
		conditions.markNextConditionAsWeak();
		return this;
	}

	public void condition(String path, BigDecimal value) {
		conditionWithParam(path, value);
	}

	public void condition(String path, Iterable<? extends HasId> idObjects) {
		// The ids become a List<Integer>, which takes the number-collection overload, so an empty
		// iterable adds nothing.
		condition(path, ImmutableList.copyOf(Iterables.transform(idObjects, HasId::getId)));
	}

	public Money getMoney(String columnIndex) throws SQLException {
		// A null column value becomes Money.ZERO instead of null.
		BigDecimal bigDecimal = getBigDecimal(columnIndex);
		if (bigDecimal == null) {
			return Money.ZERO;
		}
		return Money.valueOf(bigDecimal);
	}

	public void condition(String field, Option<common.date.Date> fromDate, Option<common.date.Date> toDate) {
		// An undefined option becomes a null bound, which leaves that side of the range open.
		common.date.Date from = fromDate.defined() ? fromDate.value() : null;
		common.date.Date to = toDate.defined() ? toDate.value() : null;
		condition(field, from, to);
	}

	/**
	 * A date range condition is inclusive meaning both from and to date are included
	 */
	public void condition(String path, common.date.Date fromDate, common.date.Date toDate) {
		condition(path, fromDate == null ? null : fromDate.getDate(), toDate == null ? null : toDate.getDate());
	}

	public void condition(String path, common.date.Date date) {
		condition(path, date.getDate());
	}

	/**
	 * Add a condition defined by a {@link Filter}.
	 */
	public void condition(Filter filter) {
		// Skipped when the condition is empty, or when it has a ? but no values. A condition
		// without "[" is a bare field name. With no values it adds nothing, with one value it
		// becomes "[f] = ?", and with several it becomes a list: "status" with values [1, 2] gives
		// "[status] in (?,?)".
		Collection<? extends Object> vals = filter.getValues();
		String cond = filter.getCondition();
		if (!"".equals(cond) && (!vals.isEmpty() || !cond.contains("?"))) {
			if (filter.isWeak()) {
				// The weak mark is set before the condition is added, so that the add it applies
				// to is this one.
				conditions.markNextConditionAsWeak();
			}
			if (!cond.contains("[")) {
				if (vals.isEmpty()) {
					return;
				} else if (vals.size() == 1) {
					cond = q(cond).append(" = ?").toString();
				} else {
					cond = createListCondition(cond, vals.size()).toString();
				}
			}
			conditionWithParamList(cond, vals);
		}
	}

	/**
	 * Add conditions defined by a list of {@link Filter}.
	 */
	public void filters(Collection<? extends Filter> filters) {
		// Each filter is applied in order through condition(Filter).
		filters.forEach(this::condition);
	}

	/**
	 * Add conditions defined by a list of {@link Filter}.
	 */
	public void filters(Filter[] filters) {
		filters(Arrays.asList(filters));
	}

	public void condition(String path, WrappedInt i) {
		condition(path, i.value);
	}

	public Optional<common.date.Date> getDateOptional(String columnName) throws SQLException {
		return Optional.ofNullable(getDate(columnName));
	}

	public Optional<common.date.Date> getDateOpt(String columnName) throws SQLException {
		return Optional.ofNullable(getDate(columnName));
	}

	public void condition(String path, LocalDateInterval interval) {
		condition(path, interval.start, interval.end);
	}

	public Guid getGuid(String gid) throws SQLException {
		// A value Guid.parse cannot read becomes Guid.empty().
		return Guid.parse(getString(gid)).orElseGet(Guid::empty);
	}

	public OptTime getOptTime(String startTimePath) throws SQLException {
		return OptTime.parse(getString(startTimePath));
	}

	/**
	 * Receives this select positioned on the current row and reads that row's columns through it.
	 */
	@FunctionalInterface
	public interface Mapper<R> {
		R map(SqlSelect in) throws SQLException;
	}

	public <R> List<R> fetch(Mapper<R> mapper) throws SQLException {
		List<R> list = Lists.newArrayList();
		// Maps every remaining row. The result set stays open afterwards.
		while (next()) {
			list.add(mapper.map(this));
		}
		return list;
	}

	/**
	 * Fetches results, returns the first element and closes the query and result set
	 */
	public <R> Optional<R> fetchFirst(Mapper<R> mapper) throws SQLException {
		Optional<R> result = Optional.empty();
		// At most one row is read, and the result set is closed whether or not a row was found.
		if (next()) {
			result = Optional.of(mapper.map(this));
		}
		close();
		return result;
	}

	public void startsWith(String path, String s) {
		// the prefix is bound as a parameter instead of being pasted into the SQL
		condition(quote(path, "like ?"));
		// The prefix "ab" is bound as "ab%", matching any value that starts with ab.
		addParam(s + "%");
	}
}
