package common.db.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.HasId;
import common.base.date.Datetime;
import common.base.util.StringUtils;
import common.base.util.Values;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Represents an SQL SELECT.
 * </p>
 * 
 */
public class SqlSelectBuilder {

	protected ObjectPath objectPath = new ObjectPath();
	/**
	 * The fields to be selected.
	 */
	List<String> selectedFields = new ArrayList<>();
	/**
	 * Conditions to which the query is restricted.
	 */
	protected List<String> conditions = new ArrayList<>();
	/**
	 * Only used when rendering the debug statement; its values fill the question marks of the
	 * conditions in the order the conditions were added.
	 */
	private Collection<Object> params;
	private List<String> orderByFields = new ArrayList<>();
	/**
	 * Extra GROUP BY paths, filled by orderBy() once aggregates exist; paths already selected are
	 * skipped when rendering because the select loop groups them.
	 */
	private List<String> groupByFields;
	private Set<String> orderByDesc;
	private boolean distinct = false;

	protected ObjectSchema objectSchema;
	protected DataSchema dataSchema;
	protected Conn conn;
	/**
	 * The fields that are restricted to equal a given value.
	 */
	protected List<String> fields = Lists.newArrayList();
	/**
	 * The values corresponding to the fields.
	 */
	protected List<String> values = Lists.newArrayList();

	/**
	 * Keyed by the bare path, without AGGREGATE_PREFIX; insertion order is kept so rendering is
	 * stable.
	 */
	private Map<String, Aggregate> aggregates;
	/**
	 * Constant that denotes that a SELECT field is an aggregate.
	 */
	public static final String AGGREGATE_PREFIX = "AGGREGATE ";
	public static final String LEFT_PATH_MARKER = "[";
	public static final String RIGHT_PATH_MARKER = "]";

	/**
	 * @param objectSchema
	 *            the object that is to be selected
	 * @param conn
	 *            the database connection to use (needed for quoting)
	 * @param dataSchema
	 *            the object graph in which objectSchema resides
	 */
	public SqlSelectBuilder(ObjectSchema objectSchema, Conn conn,
			DataSchema dataSchema) {
		this.dataSchema = dataSchema;
		this.conn = conn;
		this.objectSchema = objectSchema;
		objectPath.setSource(objectSchema, dataSchema);
	}

	public String getStatement() {
		return getStatement(false, false);
	}

	public String getCountStatement() {
		return getStatement(true, false);
	}

	public String getDebugStatement() {
		return getStatement(false, true);
	}

	/**
	 * Create query in string form.
	 * 
	 * @param count
	 *            whether the query only counts
	 * @param debug
	 *            whether the query should show the actual parameter values or
	 *            question marks
	 */
	private String getStatement(boolean count, boolean debug) {
		// Joins must be built before any part is rendered, since getField and handleCondition
		// resolve paths against them.
		objectPath.build(conn);

		StringBuilder sb = new StringBuilder();

		createSelectPart(sb, count);
		createFromPart(sb);
		// Passing null keeps the question marks, so the normal and count statements stay
		// parameterised.
		createWherePart(sb, debug ? params : null);
		createGroupByPart(sb);
		createOrderByPart(sb, count);

		return sb.toString();
	}

	private void createOrderByPart(StringBuilder sb, boolean count) {
		// A count statement has no ORDER BY, which would otherwise reference columns not in its
		// select list.
		if (orderByFields.size() > 0 && !count) {
			sb.append(" \n");

			sb.append("order by \n ");
			String path;
			for (int i = 0; i < orderByFields.size(); i++) {
				if (i != 0) {
					sb.append(",\n  ");
				}

				path = orderByFields.get(i);
				String f;
				if (aggregates == null || !aggregates.containsKey(path)) {
					f = objectPath.getField(path, conn);
				} else {
					f = objectPath.getField(path, conn, aggregates.get(path)
							.toString());
				}

				sb.append(f);
				if (orderByDesc != null && orderByDesc.contains(path)) {
					sb.append(" desc");
				}
			}
		}
	}

	private void createGroupByPart(StringBuilder sb) {
		// GROUP BY is only emitted once at least one aggregate is selected; every non-aggregate
		// selected field is grouped so the aggregate query stays valid.
		if (aggregates != null) {
			StringBuilder gb = new StringBuilder();
			for (String f : selectedFields) {
				if (f.startsWith(AGGREGATE_PREFIX)) {
					continue;
				}
				if (gb.length() > 0) {
					gb.append(",\n  ");
				}
				gb.append(objectPath.getField(f, conn));
			}
			if (groupByFields != null) {
				for (String f : groupByFields) {
					if (selectedFields.contains(f)) {
						continue;
					}
					if (gb.length() > 0) {
						gb.append(",\n  ");
					}
					gb.append(objectPath.getField(f, conn));
				}
			}
			if (gb.length() > 0) {
				sb.append(" \n");
				sb.append("group by \n ");
				sb.append(gb.toString());
			}
		}
	}

	/**
	 * Appends the WHERE part. If params is given, the question marks in the
	 * conditions are replaced by the parameter values.
	 */
	protected void createWherePart(StringBuilder sb, Collection<Object> params) {
		if (fields.size() > 0 || conditions.size() > 0) {
			// The leading 1=1 lets every following restriction start with "and" uniformly.
			sb.append(" \nwhere 1=1");
		}

		if (fields.size() > 0) {
			for (int i = 0; i < fields.size(); i++) {
				sb.append("\n and ");
				sb.append(objectPath.getField(fields.get(i), conn));
				sb.append(" = ");
				// The value is appended as given, with no quoting; callers pass a literal already
				// in SQL form.
				sb.append(values.get(i));
			}
		}

		String s;
		StringBuilder builder;
		// Running offset into params: conditions consume parameters in order, e.g. conditions with
		// 2 and 1 question marks take params 0-1 and then 2.
		int begin = 0;

		for (String cond : conditions) {

			sb.append("\n and ");
			if (null != params) {
				builder = new StringBuilder(cond);
				int questions = questionCount(cond);

				if (questions > 0) {
					int counter = 0;
					for (Object o : params) {
						if (counter >= begin && counter < begin + questions) {
							// Each replacement takes the first remaining question mark, so a
							// substituted string value that itself contains "?" would be hit by
							// the next replacement.
							int indexOfQuestion = builder.indexOf("?");
							builder.replace(indexOfQuestion, indexOfQuestion + 1,
									getString(o));
						}
						counter++;
					}
				}
				begin += questions;
				s = builder.toString();
				s = objectPath.handleCondition(s, conn);
			} else {
				s = objectPath.handleCondition(cond, conn);
			}
			// Runs after handleCondition so only backticks left in the text are rewritten.
			sb.append(quoteIdentifiersInsideSubqueries(s));
		}
	}

	/**
	 * Backticks alternate as opening and closing quotes: the first, third, ... become the left
	 * quote of the connection, the others the right quote.
	 */
	private String quoteIdentifiersInsideSubqueries(String s) {
		if (!s.contains("`"))
			return s;
		int counter = 0;
		StringBuilder retval = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '`') {
				retval.append(counter % 2 == 0 ? conn.lquote() : conn.rquote());
				counter++;
			} else {
				retval.append(ch);
			}
		}
		return retval.toString();
	}

	/**
	 * Add FROM children of an entity.
	 */
	private void createFromPart(StringBuilder sb) {
		sb.append("from ");
		sb.append(conn.quote(getTableName()));
		// The main table is always aliased as t; the count select and conditions rely on that
		// alias.
		sb.append(" as t");
		sb.append(objectPath.getJoins());
	}

	private void createSelectPart(StringBuilder sb, boolean count) {
		sb.append("select ");

		// SELECT COUNT? fields
		if (count) {
			// Counts t.id when the schema has an id field, otherwise t.*.
			sb.append("count( t.")
					.append((objectSchema.hasField("id") ? conn.quote("id")
							: "*")).append(") ");
		} else {
			if (distinct) {
				sb.append("distinct ");
			}
			// With no explicit fields the whole main row is selected.
			if (selectedFields.size() == 0) {
				sb.append("t.* ");
			} else {
				sb.append("\n ");
				boolean firstField = true;
				for (String field : selectedFields) {
					if (!firstField) {
						sb.append(",\n ");
					}

					if (aggregates != null
							&& field.startsWith(AGGREGATE_PREFIX)) {
						String a = field.substring(AGGREGATE_PREFIX.length());
						sb.append(objectPath.getFieldWithAS(
								a,
								conn,
								aggregates.containsKey(a) ? aggregates.get(a)
										.toString() : null));
					} else {
						sb.append(objectPath.getFieldWithAS(field, conn));
					}
					firstField = false;
				}
			}
		}

		sb.append(" \n");

	}

	/**
	 * @return the name of the table that this statement queries (i.e. used in
	 *         the FROM part)
	 */
	public String getTableName() {
		return objectSchema.getName();
	}

	/**
	 * Selects several fields.
	 */
	public void select(Iterable<String> fields) {
		for (String s : fields) {
			addSelectedPath(s);
		}
	}

	public void orderBy(Collection<String> orderby) {
		for (String s : orderby) {
			orderBy(s);
		}
	}

	/**
	 * Adds an ORDER BY field.
	 */
	public void orderBy(String path) {
		// Duplicates are ignored; ordering and descending are keyed by the same path string.
		if (!orderByFields.contains(path))
			orderByFields.add(path);
		if (!selectedFields.contains(path)) {
			// Without aggregates the order path must appear in the select list; with aggregates it
			// is grouped instead, unless it is itself an aggregate.
			if (aggregates == null)
				selectedFields.add(path);
			else if (!aggregates.containsKey(path)) {
				if (groupByFields == null)
					groupByFields = new ArrayList<String>();
				if (!groupByFields.contains(path))
					groupByFields.add(path);
			}
		}
		if (!objectPath.containsLeft(path))
			objectPath.add(path);
	}

	public void orderByDesc(final Collection<String> orderby) {
		for (String s : orderby) {
			orderByDesc(s);
		}
	}

	/**
	 * Adds a descending ORDER BY field.
	 */
	public void orderByDesc(String path) {
		// Registers the path as a normal order field first; only the desc marker is added here.
		orderBy(path);
		if (orderByDesc == null)
			orderByDesc = new HashSet<String>();
		orderByDesc.add(path);
	}

	private void addSelectedPath(String s) {
		if (!selectedFields.contains(s)) {
			selectedFields.add(s);
		}

		if (!objectPath.containsLeft(s)) {
			objectPath.add(s);
		}
	}

	/**
	 * Adds a field to the SELECT part.
	 */
	public void select(String fieldname) {
		addSelectedPath(fieldname);
	}

	public void select(Aggregate aggregate, String fieldname) {
		if (aggregates == null)
			aggregates = Maps.newLinkedHashMap();

		// No duplicate check here, unlike select(String): the same aggregate field added twice is
		// selected twice, and the last aggregate wins in the map.
		selectedFields.add(AGGREGATE_PREFIX + fieldname);
		aggregates.put(fieldname, aggregate);

		if (!objectPath.containsLeft(fieldname))
			objectPath.add(fieldname);
	}

	/**
	 * Adds multiple selected fields at once.
	 */
	public void select(String... fields) {
		for (String s : fields) {
			addSelectedPath(s);
		}

	}

	/**
	 * Restricts the query to rows where the given path equals the given value.
	 */
	public void set(String attr, String value) {
		// Multi-node paths are joined as inner joins so rows without the referenced object are
		// excluded.
		if (!PathUtils.isSingleNode(attr))
			objectPath.addInner(attr);
		fields.add(attr);
		values.add(value);
	}

	/**
	 * Sets whether DISTINCT result rows.
	 */
	public void distinct() {
		this.distinct = true;
	}

	/**
	 * Adds a condition which the entities returned from the SELECT query have
	 * to adhere to.
	 */
	public void condition(String cond) {
		extractPathsAndAdd(cond, false);
		conditions.add(cond);
	}

	/**
	 * Adds all paths in cond (surrounded by {@link #LEFT_PATH_MARKER} and
	 * {@link #RIGHT_PATH_MARKER}) to {@link #objectPath}.
	 */
	protected void extractPathsAndAdd(String cond, boolean setInnerPath) {
		List<String> paths = ObjectPath.extractPathsFromTemplate(cond);
		for (String path : paths) {
			if (PathUtils.isSingleNode(path)) {
				continue;
			}

			// The flag is inverted in effect: false adds the paths as inner paths, true as
			// ordinary paths.
			if (setInnerPath) {
				objectPath.add(path);
			} else {
				objectPath.addInner(path);
			}
		}
	}

	/**
	 * Adds a condition which the entities returned from the SELECT query have
	 * to adhere to; unlike {@link #condition(String)}, its paths are not added
	 * as inner paths.
	 */
	public void weakCondition(String cond) {
		List<String> paths = ObjectPath.extractPathsFromTemplate(cond);
		for (String path : paths) {
			if (PathUtils.isSingleNode(path)) {
				continue;
			}

			objectPath.add(path);
		}
		conditions.add(cond);
	}

	public void condition(String path, int id) {
		set(path, String.valueOf(id));
	}

	public void condition(String path, HasId id) {
		condition(path, id.getId());
	}

	public void condition(String path, boolean not, int id) {
		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER
				+ (not ? " <> " : " = ") + id);
	}

	public void condition(String path, Collection<Integer> ids) {
		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER + " in ("
				+ createIntList(ids) + ")");
	}

	public static String createIntList(Collection<Integer> ids) {
		// An empty list renders as "0", so "in (0)" still parses and matches only id 0.
		return ids.isEmpty() ? "0" : Joiner.on(",").join(ids);
	}

	public static String createNumberList(Collection<? extends Number> ids) {
		return ids.isEmpty() ? "0" : Joiner.on(",").join(ids);
	}

	public static String createStringList(Collection<String> ids) {
		StringBuilder builder = new StringBuilder();
		for (String s : ids) {
			if (builder.length() > 0)
				builder.append(",");
			builder.append(SqlUtils.quoteString(s));
		}
		if (builder.length() == 0)
			builder.append("''");
		return builder.toString();
	}

	public void condition(String path, boolean not, Collection<Integer> ids) {
		// Unlike condition(path, ids), an empty list adds no condition at all rather than "in
		// (0)".
		if (ids.isEmpty())
			return;

		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER
				+ (not ? " not" : "") + " in (" + createIntList(ids) + ")");
	}

	/**
	 * Appends a condition that the path must equal the given value.
	 */
	public void condition(String path, String value) {
		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER + " = "
				+ SqlUtils.quoteString(value));
	}

	public void condition(String path, String s1, String s2, String... ss) {
		List<String> col = Lists
				.newArrayListWithExpectedSize(2 + ss.length);
		col.add(s1);
		col.add(s2);
		if (ss.length > 0)
			col.addAll(Arrays.asList(ss));
		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER + " in ("
				+ createStringList(col) + ")");
	}

	/**
	 * Appends a condition that the path value Y or N must be either yes or no.
	 */
	public void condition(String path, boolean yes) {
		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER + " "
				+ (yes ? "=" : "<>") + " 'Y'");
	}

	/**
	 * Resets this select statement to its initial state.
	 */
	public void reset() {
		fields.clear();
		values.clear();
		// A fresh ObjectPath drops all joins collected so far; groupByFields and params are not
		// cleared here.
		objectPath = new ObjectPath();
		objectPath.setSource(objectSchema, dataSchema);
		selectedFields.clear();
		orderByFields.clear();
		orderByDesc = null;
		distinct = false;
		conditions.clear();
		aggregates = null;
	}

	/**
	 * @return the db
	 */
	public Conn getDB() {
		return conn;
	}

	public void condition(String path, Integer... ids) {
		condition(path, Arrays.asList(ids));
	}

	public void condition(String path, HasId... ids) {
		List<Integer> params = Lists.newArrayListWithExpectedSize(ids.length);
		for (HasId v : ids) {
			params.add(v.getId());
		}
		condition(path, params);
	}

	public ObjectSchema getObjectSchema() {
		return objectSchema;
	}

	/**
	 * Returns a collection containing the paths in the order by clause. Note
	 * that some of the paths may refer to aggregate fields.
	 */
	public Collection<String> getOrderBy() {
		return orderByFields;
	}

	public int getColumnCount() {
		return selectedFields.size();
	}

	public String getSelected(int i) {
		return selectedFields.get(i);
	}

	/**
	 * Appends a condition that the path has to be within a given date interval.
	 * Either from or to may be null to specify an open interval.
	 */
	public void condition(String path, Date startDate, Date endDate) {
		StringBuilder builder = new StringBuilder();
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

		if (startDate != null) {
			// The formatted text is discarded; the call only sets the calendar of the formatter.
			df.format(startDate);
			builder.append(LEFT_PATH_MARKER);
			builder.append(path);
			builder.append(RIGHT_PATH_MARKER);
			builder.append(" >= ");
			// The lower border is inclusive from the start of startDate's day.
			builder.append(getLeftBorderOfSQLDateInterval(startDate));
		}
		if (endDate != null) {
			df.format(endDate);
			df.getCalendar().add(Calendar.DAY_OF_MONTH, 1);
			if (builder.length() > 0)
				builder.append(" and ");

			builder.append(LEFT_PATH_MARKER);
			builder.append(path);
			builder.append(RIGHT_PATH_MARKER);
			builder.append(" < ");
			// The upper border is exclusive at the next day, so the whole end day matches; e.g.
			// end 2020-03-31 gives "< '2020-04-01'".
			builder.append(getRightBorderOfSQLDateInterval(endDate));
		}
		if (builder.length() > 0) {
			builder.insert(0, "( ");
			builder.append(" )");
		}
		condition(builder.toString());
	}

	private static String getLeftBorderOfSQLDateInterval(Date ddo) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		df.format(ddo);
		return SqlUtils.quoteString(formatDateToSQL(df.getCalendar()));
	}

	private static String getRightBorderOfSQLDateInterval(Date ddo) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		df.format(ddo);
		Calendar cal = df.getCalendar();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return SqlUtils.quoteString(formatDateToSQL(cal));
	}

	private static String formatDateToSQL(Calendar calendar) {
		// Calendar months count from 0, hence the +1; month and day are zero-padded, e.g. year
		// 2021, month index 0, day 5 gives "2021-01-05".
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		StringBuilder builder = new StringBuilder();
		builder.append(calendar.get(Calendar.YEAR));
		builder.append("-");
		builder.append(month < 10 ? "0" : "");
		builder.append(Integer.toString(month));
		builder.append("-");
		builder.append(day < 10 ? "0" : "");
		builder.append(day);
		return builder.toString();
	}

	public void condition(String path, Date d) {
		// Same start and end selects that whole single day.
		condition(path, d, d);
	}

	public void condition(String path, BigDecimal d) {
		if (d == null)
			condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER + " is null");
		else
			condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER + " = "
					+ d.toPlainString());
	}

	/**
	 * Makes the SELECT using outer joins where possible instead of INNER JOINs.
	 */
	public void forceOuterJoins() {
		objectPath.forceOuterJoins();
	}

	/**
	 * Condition that the given path is (not) referencing the given id.
	 */
	public void condition(String path, boolean not, HasId id) {
		condition(path, not, id.getId());
	}

	public void condition(String path, boolean not, String id) {
		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER
				+ (not ? " <> " : " = ") + SqlUtils.quoteString(id));
	}

	public void condition(String path, boolean not, Object v) {
		// Only Values.NULL is accepted, and the not flag is ignored: the condition is always "is
		// not null".
		if (v != Values.NULL)
			throw new IllegalArgumentException("Wrong parameter NULL.");
		condition(LEFT_PATH_MARKER + path + RIGHT_PATH_MARKER + " is not null");
	}

	private int questionCount(String stringToScan) {
		String stringToSearch = "?";
		if (StringUtils.isEmpty(stringToScan)
				|| StringUtils.isEmpty(stringToSearch))
			return 0;
		int counter = 0;
		int begin = 0;

		while (begin < stringToScan.length()) {
			int found = stringToScan.indexOf(stringToSearch, begin);
			if (found == -1)
				break;
			begin = found + stringToSearch.length();
			counter++;
		}

		return counter;
	}

	private String getString(Object o) {
		// Types not listed render as an empty string, leaving nothing in place of the question
		// mark.
		String s = "";
		if (o instanceof String) {
			s = SqlUtils.quoteString((String) o);
		} else if (o instanceof HasId) {
			s = String.valueOf(((HasId) o).getId());
		} else if (o instanceof Integer) {
			s = String.valueOf(o);
		} else if (o instanceof Timestamp || o instanceof Datetime) {
			s = SqlUtils.quoteString(DateFormat.getDateInstance(DateFormat.MEDIUM)
					.format((java.util.Date) o));
		} else if (o instanceof Date) {
			s = SqlUtils.quoteString(DateFormat.getDateInstance(DateFormat.MEDIUM)
					.format((Date) o));
		} else if (o instanceof common.date.Date) {
			s = SqlUtils.quoteString(((common.date.Date) o).formatSQL());
		} else if (o instanceof Boolean) {
			s = SqlUtils.quoteString((Boolean) o ? "Y" : "N");
		} else if (o instanceof BigDecimal) {
			s = ((BigDecimal) o).toPlainString();
		}

		return s;
	}

	public Collection<String> getSelectedPaths() {
		return selectedFields;
	}

	public Collection<Object> getParams() {
		return params;
	}

	public void addParams(Collection<Object> params) {
		if (params == null)
			return;

		if (this.params == null)
			this.params = params;
		else
			this.params.addAll(params);
	}

	public Conn getConnection() {
		return conn;
	}
}
