package util.sql;

import changelog.Archiver;
import changelog.ChangelogManager;
import changelog.ChangelogRecordList;
import changelog.ChangelogSession;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import common.base.HasId;
import common.base.Money;
import common.base.WrappedInt;
import common.base.WrappedString;
import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.base.util.FileUtils;
import common.base.util.Range;
import common.date.OptDate;
import common.db.Aggregate;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import core.AppCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;

public final class SqlUpdate {

  public static final String LEFT_QUOTE = "[";
  public static final String RIGHT_QUOTE = "]";
  public static final boolean NOT = true;

  private final Conn conn; // reference to the external connection
  private final String source;
  private final QueryType type;
  private Set<String> fields = Sets.newLinkedHashSet(); // field names that should be set/changed.
  private Map<String, Object> values = Maps.newHashMap();
  private List<String> conditions = Lists.newArrayList();
  private List<Object> conditionValues = Lists.newArrayList();
  private List<Map<String, Object>> batchValues = Collections.emptyList();
  private List<List<Object>> batchConditionValues = Collections.emptyList();
  private List<List<Integer>> batchIds = Collections.emptyList();
  private boolean changelogDisabled;
  private int changelogDatabase;

  private ChangelogSession changelogSession;
  private boolean batch;

  //flag that indicates that query contains additional conditions besides id in
  //where clause
  private boolean existNonIdConditions;

  private List<Integer> ids = Collections.emptyList();

  private static final int MAX_STMT_IN_BATCH = 100000;
  private int affected;

  public static SqlUpdate sqlUpdate(String source, Conn db) {
    return new SqlUpdate(source, db, QueryType.UPDATE);
  }

  enum QueryType { INSERT, UPDATE, DELETE }

  /**
   * Makes possible to add a reference to field that contains a value to be inserted.
   */
  private static class FieldName {

    private final String field;

    public FieldName(String field) {
      this.field = field;
    }

    @Override public String toString() {
      return field;
    }

  }

  /** Updates a database source.
   * @param source the source name to update.
   * @param conn the external connection to be used.
   */
  public SqlUpdate(String source, Conn conn) {
    this.conn = conn;
    this.source = source;
    this.type = QueryType.UPDATE;
    this.changelogDisabled = !conn.conf().isChangelogEnabled();
  }

  /** Updates a database source.
   * @param source the source name to update.
   * @param conn the external connection to be used.
   * @param changelogSession
   */
  public SqlUpdate(String source, Conn conn, ChangelogSession changelogSession) {
    this(source, conn);
    this.changelogSession = changelogSession;
  }

  /** Updates a database source.
   * @param source the source name to update.
   * @param conn the external connection to be used.
   * @param type the query type run by {@link #run()}.
   */
  private SqlUpdate(String source, Conn conn, QueryType type) {
    this.source = source;
    this.conn = conn;
    this.type = type;
    this.changelogDisabled = !conn.conf().isChangelogEnabled();
  }

  public Conn getConnection() {
    return conn;
  }

  public boolean isBatch() {
    return batch;
  }

  public SqlUpdate setChangelogSession(ChangelogSession changelogSession) {
    this.changelogSession = changelogSession;
    return this;
  }

  protected String q(String fieldname, StringBuilder sb) {
    return conn.q(fieldname, sb);
  }

  /** Sets a null value for the field.
   * @param fieldname the name of the field.
   */
  public void setNull(String fieldname) {
    internalSet(fieldname, null);
  }

  /** Sets a field value that will be inserted into a database. The value can be used only in insert and update queries.
   * @param fieldname the field name to set.
   * @param value the value to insert.
   */
  public void set(String fieldname, Date value) {
    internalSet(fieldname, value);
  }

  public void set(String fieldname, ZonedDateTime value) {
    internalSet(fieldname, value);
  }

  public void set(String fieldname, LocalDate value) {
    internalSet(fieldname, value);
  }

  public void setInt(String fieldname, OptDate optDate) {
    // An absent date is stored as 0 in place of null.
    internalSet(fieldname, optDate.mapTo(DateUtils::encode).orElse(0));
  }

  public void setNewInt(String fieldname, OptDate optDate) {
    internalSet(fieldname, optDate.mapTo(DateUtils::encode).orElse(0));
  }

  public void setIntIfChanged(String fieldName, OptDate value, OptDate oldValue){
    if(!value.equals(oldValue)){
      setInt(fieldName, value);
    }
  }

  public void setInt(String fieldname, LocalDate date) {
    internalSet(fieldname, DateUtils.encode(date));
  }

  /** Sets field value that will be inserted into a database. The value can be used only in insert and update queries.
   * @param fieldname
   * @param optDate
   */
  public void set(String fieldname, Optional<common.date.Date> optDate) {
    set(fieldname, optDate.orElse(null));
  }

  public void set(String fieldname, common.date.Date value) {
    if (value != null) {
      set(fieldname, value.getDate());
    } else {
      setNull(fieldname);
    }
  }

  public void setIfChanged(String fieldName, Optional<common.date.Date> after, Optional<common.date.Date> before) {
    if (after.isPresent() || before.isPresent()) {
      setIfChanged(fieldName, after.orElse(null), before.orElse(null));
    }
  }

  public <R extends HasId> void setIfChangedRef(String fieldName, Optional<R> after, Optional<R> before) {
    if (after.isPresent() || before.isPresent()) {
      // An absent reference is compared and stored as id 0.
      Integer id = after.map(HasId::getId).orElse(0);
      Integer oldId = before.map(HasId::getId).orElse(0);
      setIfChanged(fieldName, id, oldId);
    }
  }

  public void setIfChanged(String fieldname, common.date.Date value, common.date.Date oldValue) {
    if (!common.date.Date.equal(value, oldValue)) {
      set(fieldname, value);
    }
  }

  public void setIfChanged(String fieldname, LocalDate value, LocalDate oldValue) {
    setIfChanged(fieldname, common.date.Date.of(DateUtils.toJavaDate(value)), common.date.Date.of(DateUtils.toJavaDate(oldValue)));
  }

  public void set(String fieldname, OptDate value, OptDate oldValue) {
    setIfChangedLocalDate(fieldname, value.toLocalDate(), oldValue.toLocalDate());
  }

  public void setIfChangedLocalDate(String fieldname, Optional<LocalDate> value, Optional<LocalDate> oldValue) {
    setIfChanged(fieldname,
        value.map(DateUtils::toJavaDate).map(common.date.Date::of).orElse(null),
        oldValue.map(DateUtils::toJavaDate).map(common.date.Date::of).orElse(null));
  }

  public void setIfChanged(String fieldname, OptDate value, OptDate oldValue) {
    if (!value.equals(oldValue)) {
      set(fieldname, value.orNull());
    }
  }

  public void setNew(String fieldname, common.date.Date value) {
    if (value != null) {
      set(fieldname, value);
    }
  }

  public void setNew(String fieldname, LocalDate value) {
    set(fieldname, DateUtils.toJavaDate(value));
  }

  public void setNewLocalDate(String fieldname, Optional<LocalDate> optResult) {
    optResult.ifPresent(date -> setNew(fieldname, date));
  }

  public void set(final String fieldname, final OptDate opt) {
    opt.ifPresent(date -> setNew(fieldname, date));
  }

  public void setIfChanged(String fieldname, Datetime value, Datetime oldValue) {
    if (value != null || oldValue != null) {
      // The value is set when exactly one of the two is null, or when both are present with
      // different times; two nulls change nothing.
      if (value != null && oldValue != null && value.getTime() != oldValue.getTime() || value == null || oldValue == null) {
        set(fieldname, value);
      }
    }
  }

  public void setIfChanged(String fieldname, @Nonnull ZonedDateTime value, @Nonnull ZonedDateTime oldValue) {
    if (!value.equals(oldValue)) {
      set(fieldname, value);
    }
  }

  /**
   * Populates field given field name with ID of the give entity
   * @param fieldname field name to be set
   * @param value entity
   */
  public void set(String fieldname, HasId value) {
    set(fieldname, value.getId());
  }

  public void setIfChanged(String fieldname, int value, int oldValue) {
    if (value != oldValue) {
      set(fieldname, value);
    }
  }

  public void setIfChangedIdOpt(String fieldname, Optional<? extends HasId> value, Optional<? extends HasId> oldValue) {
    int id = value.map(HasId::getId).orElse(0);
    int oldId = oldValue.map(HasId::getId).orElse(0);
    setIfChanged(fieldname, id, oldId);
  }

  public void setIfChanged(String fieldname, HasId value, HasId oldValue) {
    setIfChanged(fieldname, value.getId(), oldValue.getId());
  }

  public void setNew(String fieldname, HasId value) {
    // Id 0 counts as no reference and is not set.
    if (value.getId() != 0) {
      set(fieldname, value);
    }
  }

  public void setNew(String fieldname, int id) {
    if (id != 0) {
      set(fieldname, id);
    }
  }

  public void setNew(String fieldname, Optional<? extends HasId> value) {
    value.ifPresent(
        v -> setNew(fieldname, v)
    );
  }

  public void set(String fieldname, WrappedInt value) {
    set(fieldname, value.value);
  }

  public void set(String fieldname, WrappedString value) {
    set(fieldname, value.value);
  }

  public SqlUpdate set(String fieldname, boolean value) {
    internalSet(fieldname, value);
    return this;
  }

  public void setIfChanged(String fieldname, boolean value, boolean oldValue) {
    if (value != oldValue) {
      set(fieldname, value);
    }
  }

  public void setIfChanged(String fieldname, Money value, Money oldValue) {
    if (!value.equals(oldValue)) {
      set(fieldname, value);
    }
  }

  /**
   * Populates the given field with the Money value. If the Money parameter value is null
   * then Money.ZERO is used instead. If the database is using null-able Numeric field,
   * then value in the database will contain null instead of 0.
   *
   * @param fieldname
   * @param value
   */
  public void set(final String fieldname, Money value) {
    // A null Money is stored as zero, not null.
    if (value == null) {
      value = Money.ZERO;
    }
    set(fieldname, value.toBigDecimal());
  }

  public void setNew(String fieldname, Money value) {
    if (value != null && !value.isZero()) {
      set(fieldname, value);
    }
  }

  public void set(final String fieldname, BigDecimal value) {
    if (value == null) {
      value = BigDecimal.ZERO;
    }
    internalSet(fieldname, value);
  }

  public void set(String fieldname, int value) {
    internalSet(fieldname, value);
  }

  public void set(String fieldname, long value) {
    internalSet(fieldname, value);
  }

  public void set(String fieldname, String value) {
    internalSet(fieldname, value);
  }

  public void setNew(String fieldname, String value) {
    if (!Strings.isNullOrEmpty(value)) {
      set(fieldname, value);
    }
  }

  public void setNew(String fieldname, boolean value) {
    if (value) {
      set(fieldname, value);
    }
  }

  public void setIfChanged(String fieldname, String value, String oldValue) {
    if (!Objects.equal(value, oldValue)) {
      set(fieldname, value);
    }
  }

  public void setIfChangedStrOpt(String fieldname, Optional<String> value, Optional<String> oldValue) {
    // An absent string and an empty string count as equal, so switching between them sets nothing;
    // an absent value is written as "".
    setIfChanged(fieldname, value.orElse(""), oldValue.orElse(""));
  }

  public void set(String fieldname, byte[] value) {
    internalSet(fieldname, value);
  }

  public void set(String fieldname, final File attachment) throws IOException {
    set(fieldname, Files.toByteArray(attachment));
  }

  public void setObject(String fieldname, Object value) {
    internalSet(fieldname, value);
  }

  public void copy(String fieldToCopy, final String fieldName) {
    internalSet(fieldName, new FieldName(fieldToCopy));
  }

  private void internalSet(String fieldname, Object value) {
    // After addBatch the field list is frozen, because every statement in the batch shares one SQL
    // text; a field first set after that is stored in values but gets no column.
    if (!batch && !fields.contains(fieldname)) {
      fields.add(fieldname);
    }
    // A later set of the same field replaces the earlier value and keeps the field's original
    // position in the column order.
    values.put(fieldname, value);
  }

  /**
   * adds condition 1=1, it forces SqlUpdate to allow to run update on all table
   */
  public void all() {
    // Makes the condition list non-empty, so update and delete are allowed on every row.
    conditionWithParams("1=1"); //force condition=1, in order to affect all rows in update
  }

  public void not(String fieldname, HasId id) {
    not(fieldname, id.getId());
  }

  public void not(String fieldname, int value) {
    conditionWithParams(new StringBuilder().append(LEFT_QUOTE).append(fieldname).append(RIGHT_QUOTE).append(" <> ?").toString(), value);
  }

  public void updateWithId(final int id) throws SQLException {
    condition("id", id);
    update();
  }

  public void condition(String name, int value) {
    if ("id".equals(name)) {
      // The shared empty list is immutable, so a real list is created before the first id is
      // added.
      if (ids.isEmpty()) {
        ids = Lists.newArrayList();
      }
      ids.add(value);
    } else {
      existNonIdConditions = true;
    }
    StringBuilder buffer = new StringBuilder();
    buffer.append(LEFT_QUOTE).append(name).append(RIGHT_QUOTE);
    buffer.append(" = ?");
    conditionWithParams(buffer.toString(), Collections.singletonList(value));
  }

  public void condition(String name, long value) {
    final StringBuilder builder = new StringBuilder();
    builder.append(LEFT_QUOTE).append(name).append(RIGHT_QUOTE);
    builder.append(" = ?");
    conditionWithParams(builder.toString(), Collections.singletonList(value));
  }

  public void condition(String field, LocalDate date) {
    condition(field, date, date);
  }

  public void conditionInt(String field, LocalDate date) {
    conditionWithParams(LEFT_QUOTE + field + RIGHT_QUOTE + " = " + DateUtils.encode(date));
  }

  /**
   * Populates field of SQL where condition with the provided date range.
   * @param field field name to be populated
   * @param dateFrom range date condition start including
   * @param dateTo range date condition end including
   */
  private void condition(String field, LocalDate dateFrom, LocalDate dateTo) {
    // Each date is a whole local day: the range is from the start of the first day up to, not
    // including, the start of the day after the last, in the system time zone.
    ZonedDateTime firstDay = dayStart(dateFrom);
    ZonedDateTime lastDay = followingDayStart(dateTo);
    conditionWithParams(LEFT_QUOTE + field + RIGHT_QUOTE + " >= ? and " + LEFT_QUOTE + field + RIGHT_QUOTE + " < ?", firstDay, lastDay);
  }

  public static ZonedDateTime followingDayStart(LocalDate date) {
    return date.plusDays(1).atStartOfDay(ZoneId.systemDefault());
  }

  public static ZonedDateTime dayStart(LocalDate date) {
    return date.atStartOfDay(ZoneId.systemDefault());
  }

  public void condition(String fieldname, common.date.Date value) {
    if (value == null) {
      return;
    }
    condition(fieldname, value.getDate());
  }

  public void condition(String field, Date date) {
    condition(field, date, date);
  }

  /**
   *
   * @param fieldname
   * @param date1
   * @param date2 - inclusive
   */
  public void condition(String fieldname, Date date1, Date date2) {
    // When both dates are null no condition is added.
    if (date1 == null && date2 == null) {
      return;
    }
    existNonIdConditions = true; //flag that indicates that query contains additional conditions
    StringBuilder buf = new StringBuilder();
    if (date1 != null) {
      date1 = DateUtils.midnight(date1);
      buf.append(conn.quote(fieldname)).append(" >= ? ");
    }
    if (date2 != null) {
      // The end date is inclusive, so the bound is the next day with a strict < comparison; either
      // bound may be null and is then left out.
      date2 = DateUtils.nextDay(date2);
      if (buf.length() > 0) {
        buf.append(" and ");
      }
      buf.append(conn.quote(fieldname)).append(" < ? ");
    }
    if (date1 != null && date2 != null) {
      conditionWithParams(buf.toString(), date1, date2);
    } else if (date1 != null) {
      conditionWithParams(buf.toString(), date1);
    } else if (date2 != null) {
      conditionWithParams(buf.toString(), date2);
    }
  }

  public void condition(String fieldname, String value) {
    StringBuilder sb = new StringBuilder();
    sb.append(LEFT_QUOTE).append(fieldname).append(RIGHT_QUOTE).append(" = ?");
    conditionWithParams(sb.toString(), value);
  }

  /** Adds "where" condition for the string field name. The where condition looks like
   * 'Field_Name' in (value1,value2,...)
   * @param fieldname the field name.
   * @param values a list of values to compare with.
   */
  public void condition(String fieldname, Collection<Integer> values) {
    condition(fieldname, false, values);
  }

  /**
   * Populates condition for field IN entities.
   * @param fieldname field name
   * @param entities list of the referred entities
   */
  public void conditionWithIds(final String fieldname, final Collection<? extends HasId> entities) {
    condition(fieldname, HasId.extractIds(entities));
  }

  public void not(String fieldname, Collection<Integer> values) {
    condition(fieldname, NOT, values);
  }

  public void condition(String fieldname, boolean inverse, Collection<Integer> values) {
    if (values.isEmpty()) {
      return;
    }
    if ("id".equals(fieldname) && !inverse) {
      if (ids.isEmpty()) {
        ids = Lists.newArrayList();
      }
      ids.addAll(values);
    } else {
      existNonIdConditions = true; //flag that indicates that query contains additional conditions
    }
    // large non-batch value lists are inlined instead of bound as parameters
    boolean usePlaceholders = batch || values.size() < 100;

    StringBuilder buf = new StringBuilder();
    buf.append(LEFT_QUOTE).append(fieldname).append(RIGHT_QUOTE).append(inverse ? " not" : "").append(" in").append(" (");
    if (usePlaceholders) {
      for (int i = 0; i < values.size(); i++) {
        if (i > 0) {
          buf.append(",");
        }
        buf.append("?");
      }
      buf.append(")");

      conditionWithParams(buf.toString(), values);
    } else {
      boolean first = true;
      for (Integer id : values) {
        if (!first) {
          buf.append(",");
        } else {
          first = false;
        }
        buf.append(id);
      }
      buf.append(")");
      conditions.add(buf.toString());
    }
  }

  public void conditionIsNull(String name) {
    StringBuilder buf = new StringBuilder();
    buf.append(LEFT_QUOTE).append(name).append(RIGHT_QUOTE).append(" is null");
    conditionWithParams(buf.toString());
  }

  public void condition(String fieldname, boolean value) {
    conditionWithParams(LEFT_QUOTE + fieldname + RIGHT_QUOTE + " = ?", value);
  }

  public void condition(String fieldname, BigDecimal value) {
    conditionWithParams(LEFT_QUOTE + fieldname + RIGHT_QUOTE + " = ?", value);
  }

  /**
   * Adds generic condition to update query.
   * Example: <code>conditionWithParams("a.id = ? and a.name = ? and a.firstname <> ?", 10, "Doe", "Jane");</code>
   * All conditions are appended to where keyword using AND.
   * @param condition the condition text; [ and ] are replaced with the connection's quotes
   * @param params List of parameters to be bind in the condition, the number of parameters and placeholders must match!
   */
  public void conditionWithParams(String condition, Object... params) {
    conditionWithParams(condition, Arrays.asList(params));
  }

  public void conditionWithParams(String condition, Collection<? extends Object> params) {
    // Square brackets in the condition text become the connection's own quote characters, so a
    // literal [ or ] in a condition is rewritten too.
    String prepared = condition.replace(LEFT_QUOTE, conn.lquote()).replace(RIGHT_QUOTE, conn.rquote());
    // Same rule as for fields: after addBatch only the bound values are collected per statement,
    // and the condition text from the first statement is reused by all.
    if (!batch) {
      conditions.add(prepared);
    }
    conditionValues.addAll(params);
  }

  public void conditionIn(String fieldName, Collection<String> values) {
    if (values.size() > 0) {
      // For 3 values the pattern is "[f] in (?,?,?)": one ? plus size - 1 copies of ",?".
      String pattern = String.format("[%s] in (?%s)", fieldName, Strings.repeat(",?", values.size() - 1));
      conditionWithParams(pattern, values);
    } else {
      condition(fieldName, "value to prevent full table update");
    }
  }

  public void condition(String field, HasId value) {
    condition(field, value.getId());
  }

  public int inserted() throws SQLException {
    insert();
    return conn.getLastInsertedID(source);
  }

  public int insert() throws SQLException {
    affected = batch ? executeBatch(QueryType.INSERT) : execute(QueryType.INSERT);
    return affected;
  }

  public int update() throws SQLException {
    affected = batch ? executeBatch(QueryType.UPDATE) : execute(QueryType.UPDATE);
    return affected;
  }

  /**
   * @return number on deleted records
   * @throws SQLException on database errors.
   */
  public int delete() throws SQLException {
    // With no where condition the delete is skipped and returns 0, so a missing condition never
    // empties the whole table. In batch mode the check is on the per-statement condition values
    // instead, because conditions are only recorded before the first addBatch.
    if ((batch && batchConditionValues.isEmpty()) || (!batch && conditions.isEmpty())) {
      // Probably it is fail-safe scenario to avoid deleting all table
      // when an update/delete statement is without any where conditions
      return 0;
    }
    // rows are copied to the archive before they are deleted
    saveInArchive();
    int deleted = batch ? executeBatch(QueryType.DELETE) : execute(QueryType.DELETE);
    return deleted;
  }

  public void run() throws SQLException {
    switch (type) {
      case UPDATE: {
        update();
        break;
      }
      case INSERT: {
        insert();
        break;
      }
      case DELETE: {
        delete();
        break;
      }
    }
  }

  public static void delete(int id, String source, Conn conn) throws SQLException {
    SqlUpdate sql = new SqlUpdate(source, conn);
    sql.condition("id", id);
    sql.delete();
  }

  public int affected() {
    return affected;
  }

  /**
   * Adds values of the current sql statement to batch statement (execution method should be called separately)
   */
  public void addBatch() {
    // Each call stores the current values, condition values and ids as one statement and then
    // starts new collections; the stored ones are never reused, so later setters cannot change
    // statements already added.
    batch = true;
    if (batchValues.isEmpty()) {
      batchValues = Lists.newArrayList();
      batchConditionValues = Lists.newArrayList();
      batchIds = Lists.newArrayList();
    }
    // Empty collections are stored as shared immutable empties in place of the live ones.
    batchValues.add(values.isEmpty() ? Collections.<String, Object>emptyMap() : values);
    batchConditionValues.add(conditionValues.isEmpty() ? Collections.emptyList() : conditionValues);
    batchIds.add(ids.isEmpty() ? Collections.<Integer>emptyList() : ids);

    //reset per-statement properties, the shared ones (fields and conditions) don't change
    values = Maps.newHashMap();
    conditionValues = Lists.newArrayList();
    ids = Collections.emptyList();
  }

  public int sync() throws SQLException {
    // An update that affects no rows is followed by an insert with the same fields; the conditions
    // are not used by the insert.
    int affected = update();
    if (affected == 0) {
      affected = insert();
    }
    return affected;
  }

  /**
   * Appends to SQL query WHERE clause. This may be a simple where clause with a single
   * condition or a more complicated where clause built before.
   * @param b the buffer that will contain the where clause.
   */
  private void appendWhereConditions(StringBuilder b) {
    b.append("\nwhere\n  ");
    int i = 0;
    for (String condition : conditions) {
      if (i > 0) {
        b.append(" and\n  ");
      }
      b.append(conn.quoteAll(condition));
      i++;
    }
  }

  /**
   * Returns string representing update SQL statement.
   * Either prepared statement with '?' parameters or string with bind values inlined are returned.
   * @return string representing update SQL statement
   */
  public String getUpdateStatement(boolean bindValuesInline) {
    // An update without conditions is refused here as well, so the text for a table-wide update
    // cannot be built; all() adds 1=1 when every row really is meant.
    if (conditions.isEmpty()) {
      throw new IllegalStateException("No conditions are defined for update statement.");
    }
    StringBuilder b = new StringBuilder();
    b.append("update ");
    b.append(q(source, b));
    b.append(" ");
    b.append("set\n  ");
    boolean first = true;
    for (String name : fields) {
      Object value = values.get(name);
      String strValue;
      if (value instanceof FieldName) {
        strValue = conn.quote(value.toString());
      } else {
        strValue = String.valueOf(value);
      }
      if (first) {
        first = false;
      } else {
        b.append(",\n  ");
      }
      b.append(q(name, b));
      b.append(" = ");
      // Values copied from another column stay in the SQL as quoted column names even in prepared
      // form, which is why execute skips them when binding.
      b.append(bindValuesInline || value instanceof FieldName ? strValue : "?");
    }
    appendWhereConditions(b);
    return b.toString();
  }


  /**
   * Returns string representing delete SQL statement.
   * Either prepared statement with '?' parameters or string with bind values inlined are returned.
   * @return string representing delete SQL statement
   */
  public String getDeleteStatement(boolean bindValuesInline) {
    if (conditions.isEmpty()) {
      throw new IllegalStateException("No conditions are defined for delete statement.");
    }
    StringBuilder b = new StringBuilder();
    b.append("delete from ");
    b.append(q(source, b));
    appendWhereConditions(b);
    return b.toString();
  }

  /**
   * Returns string representing insert SQL statement.
   * Either prepared statement with '?' parameters or string with bind values inlined are returned.
   * @return string representing insert SQL statement
   */
  public String getInsertStatement(boolean bindValuesInline) {
    StringBuilder b = new StringBuilder();
    b.append("insert into ").append(q(source, b)).append("  (\n ");
    boolean first = true;
    for (String fieldname : fields) {
      if (first) {
        first = false;
      } else {
        b.append(",\n ");
      }
      b.append(q(fieldname, b));
    }
    b.append("\n) values (\n ");
    int index = 0;
    for (String fieldname : fields) {
      if (index > 0) {
        b.append(",\n ");
      }
      b.append(bindValuesInline ? values.get(fieldname) : "?");
      index++;
    }
    b.append("\n)");
    return b.toString();
  }

  private int executeBatch(QueryType queryType) throws SQLException {
    // A batch update without any where condition does nothing, which keeps a batch from rewriting
    // every row.
    if (conditions.isEmpty() && queryType == QueryType.UPDATE) {
      return 0; //UPDATEs without any WHERE clause should be discarded
    }
    String sql = getSqlQuery(queryType, false);
    if (sql == null) {
      return 0; //do nothing for an unknown query type
    }
    if (queryType == QueryType.DELETE && batchConditionValues.isEmpty()) {
      return 0; //Fail-safe action, prevents from deleting all table when WHERE clause is empty
    }

    int maxId = 0;
    ChangelogManager changelog = AppCore.changelogManager();
    ChangelogRecordList logRecords = ChangelogRecordList.EMPTY;
    if (!changelogDisabled) {
      if (queryType == QueryType.UPDATE) {
        // Update and delete change records are built before the statement runs, while the old row
        // values can still be read; building them after execution would capture the new state.
        logRecords = changelog.createUpdateRecords(this);
      } else if (queryType == QueryType.DELETE) {
        logRecords = changelog.createDeleteRecords(this);
      } else if (queryType == QueryType.INSERT) {
        maxId = getMaxId();
      }
    }

    PreparedStatement stmt = null;
    int batchSize = batchValues.size();
    // Range.split gets the last index (size - 1), not the size; each range covers inclusive
    // indexes begin..end, at most MAX_STMT_IN_BATCH statements. For 250000 rows and a limit of
    // 100000 that is three statements run one after another, each with its own executeBatch and
    // changelog save.
    List<Range> ranges = Range.split(batchSize - 1, MAX_STMT_IN_BATCH);
    int lastExecutedCount = 0;

    for (Range range: ranges) {
      int batchRangeSize = range.size();
      int count = 0;
      try {
        stmt = conn.prepareStatement(sql);

        for (int i = range.begin; i <= range.end; i++) {
          Map<String, Object> currentValues = batchValues.get(i);
          List<Object> currentConditionValues = batchConditionValues.get(i);

          //assemble the list of the current statement bind values in right order - FIELDS, CONDITION values
          List<Object> statementValues = Lists.newArrayListWithCapacity(currentValues.size() + currentConditionValues.size());
          // Bind order must match the SQL text: field values in field order first, then condition
          // values. A field not set for a particular statement is bound as null.
          for (String fieldName : fields) {
            statementValues.add(currentValues.get(fieldName));
          }
          statementValues.addAll(currentConditionValues);
          int n = statementValues.size();

          for (int j = 0; j < n; j++) {
            Object value = statementValues.get(j);
            stmt.setObject(j + 1, SqlUtils.convertValue(value));
          }
          stmt.addBatch();
        }

        int[] result = stmt.executeBatch();
        count += sumResults(result);

        // MS Sql returns -2 as affected row count for batch statements
        if (queryType == QueryType.INSERT && count != batchRangeSize && count != -2 * batchRangeSize) {
          throw new SQLException("Inserted " + count + " rows. Expected " + batchRangeSize + " rows.");
        }

        if(!changelogDisabled) {
          if(queryType == QueryType.INSERT) {
            // Inserted rows are found by comparing ids against the maximum id read before the
            // batch ran, so getMaxId has to stay before the statements execute.
            logRecords = changelog.createBatchInsertRecords(this, maxId);
          }
          logRecords.setDatabase(changelogDatabase);
          changelog.save(logRecords, changelogSession);
        }

      } catch (java.sql.SQLException e) {
        throw new SQLException(createImprovedExceptionMessage(e, queryType, true), e);
      } finally {
        SqlUtils.closeQuietly(stmt);
      }

      lastExecutedCount += count;
    }
    return lastExecutedCount;
  }

  /**
   * Looks for corresponding SQL query string for given type (INSERT, UPDATE or DELETE).
   * It differentiates between bind-values-inlined and prepared statement with '?' parameters query.
   * @param queryType query type - INSERT, UPDATE or DELETE
   * @param bindValuesInline indicates how the query should look: with *inlined*  values or with '?' parameters
   * @return query string for given type
   */
  private String getSqlQuery(QueryType queryType, boolean bindValuesInline) {
    String sql = null;
    switch (queryType) {
      case UPDATE:
        sql = getUpdateStatement(bindValuesInline);
        break;
      case INSERT:
        sql = getInsertStatement(bindValuesInline);
        break;
      case DELETE:
        sql = getDeleteStatement(bindValuesInline);
        break;
    }
    return sql;
  }

  /**
   * Sum all update counts reported by the JDBC driver.
   * @param results an array of rows affected by corresponding statement in batch
   * @return sum of all elements of given array
   */
  private int sumResults(int[] results) {
    int sum = 0;
    for (int result : results) {
      sum += result;
    }
    return sum;
  }

  private int execute(QueryType queryType) throws SQLException {
    // A non-batch insert or update with no fields, or a delete with no condition, returns 0
    // without touching the database.
    if (fields.isEmpty() && queryType != QueryType.DELETE
        || (conditions.isEmpty() && queryType == QueryType.DELETE)) {
      return 0;
    }
    List<Object> params = Lists.newArrayList();
    for (String fieldName : fields) {
      Object value = values.get(fieldName);
      // A value copied from another column is written into the SQL as that column's name, so it
      // takes no placeholder and must be left out of the parameters.
      if (value instanceof FieldName) {
        continue;
      }
      params.add(value);
    }
    // Insert statements have no where clause, so condition values are bound only for update and
    // delete.
    if (queryType != QueryType.INSERT) {
      params.addAll(conditionValues);
    }

    String sql = getSqlQuery(queryType, false);

    ChangelogManager changelog = AppCore.changelogManager();
    ChangelogRecordList logRecords = ChangelogRecordList.EMPTY;
    if (!changelogDisabled) {
      if (queryType == QueryType.UPDATE) {
        logRecords = changelog.createUpdateRecords(this);
      } else if (queryType == QueryType.DELETE) {
        logRecords = changelog.createDeleteRecords(this);
      }
    }

    PreparedStatement stmt = null;
    int result;
    try {
      stmt = conn.prepareStatement(sql);
      int paramIndex = 1;
      for (Object param : params) {
        // Only the non-batch path compresses byte arrays; the batch path binds them through
        // convertValue unchanged.
        if (param instanceof byte[]) {
          // binary values are stored gzip-compressed
          GZIPOutputStream gzip = null;
          ByteArrayInputStream inputStream = null;
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          try {
            gzip = new GZIPOutputStream(outputStream);
            inputStream = new ByteArrayInputStream((byte[]) param);
            ByteStreams.copy(inputStream, gzip);
            // finish() writes the gzip trailer; without it the stored bytes would be truncated and
            // could not be decompressed.
            gzip.finish();
          } catch (IOException e) {
            throw new SQLException(e);
          } finally {
            FileUtils.closeQuietly(gzip);
            FileUtils.closeQuietly(inputStream);
          }
          stmt.setBytes(paramIndex, outputStream.toByteArray());
        } else {
          stmt.setObject(paramIndex, SqlUtils.convertValue(param));
        }
        paramIndex++;
      }
      result = stmt.executeUpdate();
      // A single insert must affect exactly one row, otherwise it fails, and no change records are
      // saved.
      if (queryType == QueryType.INSERT && result != 1) {
        throw new SQLException("Inserted " + result + " rows. Expected 1 row.");
      }
      if (!changelogDisabled) {
        if (queryType == QueryType.INSERT) {
          // Insert records are built after execution, when the new row exists.
          logRecords = changelog.createInsertRecords(this);
        }
        logRecords.setDatabase(changelogDatabase);
        changelog.save(logRecords, changelogSession);
      }
    } catch (java.sql.SQLException e) {
      throw new SQLException(createImprovedExceptionMessage(e, queryType, false), e);
    } finally {
      SqlUtils.closeQuietly(stmt);
    }
    return result;
  }

  private String createImprovedExceptionMessage(java.sql.SQLException e, QueryType queryType, boolean possibleBatch) {
    StringBuilder buf = new StringBuilder();
    buf.append(e.getMessage()).append("\n");
    // The message shows the SQL with values written inline, and for batches up to the first 10
    // statements' values in key order.
    buf.append(getSqlQuery(queryType, true));
    if (possibleBatch) {
      buf.append("\n");
      int limit = 10;
      for (int i = 0; i < limit && i < batchValues.size(); i++) {
        for (String key : Ordering.natural().sortedCopy(batchValues.get(i).keySet())) {
          buf.append(key);
          buf.append("=");
          buf.append(batchValues.get(i).get(key));
          buf.append(";");
        }
        buf.append("\n");
      }
    }
    return buf.toString();
  }

  /**
   * True only when every condition is on id; in batch mode only the first statement's ids are
   * checked.
   */
  public boolean isUpdateById() {
    //ids list should be added automatically, if it is not empty, the condition (id IN (1,2,...)) can be always applied
    return !existNonIdConditions &&
        (!ids.isEmpty() || (!batchIds.isEmpty() && !batchIds.get(0).isEmpty()));
  }

  public String getSource() {
    return source;
  }

  /**
   * @return list of fields
   */
  public Collection<String> getFields() {
    return ImmutableSet.copyOf(fields);
  }

  /**
   * @return number or fields
   */
  public int getFieldCount() {
    return fields.size();
  }

  /**
   * @return list of identifiers
   */
  public List<List<Integer>> getBatchIds() {
    // The non-batch case is wrapped as a one-statement batch so callers can treat both modes
    // alike.
    return batch ? batchIds : Collections.singletonList(ids);
  }

  /**
   * @return list of conditions
   */
  public Collection<String> getConditions() {
    return conditions;
  }

  /**
   * @return map of names and values that should be inserted/updated
   */
  public List<Map<String, Object>> getValues() {
    return batch ? batchValues : Collections.singletonList(values);
  }

  public List<List<Object>> getConditionValues() {
    return batch ? batchConditionValues : Collections.singletonList(conditionValues);
  }

  public SqlUpdate disableChangelog() {
    changelogDisabled = true;
    return this;
  }

  private void printBatch(QueryType queryType) {
    System.out.println(getSqlQuery(queryType, false));
    for (int i = 0; i < batchValues.size(); i++) {
      List<Object> values = Lists.newArrayList();
      for (String fieldName : fields) {
        values.add(batchValues.get(i).get(fieldName));
      }
      values.addAll(batchConditionValues.get(i));
      StringBuilder b = new StringBuilder();
      for (int j = 1; j <= values.size(); j++) {
        if (j > 1) {
         b.append(", ");
        }
        Object value = values.get(j - 1);
        b.append("[");
        b.append(j);
        b.append("]=");
        b.append(SqlUtils.convertValue(value));
      }
      System.out.println(b.toString());
    }
  }

  private void saveInArchive() throws SQLException {
    // No archive copy is made when changelog is off in the connection configuration or turned off
    // on this instance.
    if(!conn.conf().isChangelogEnabled()) {
      return;
    }
    if (changelogDisabled) {
      return;
    }
    Archiver archiver = new Archiver(source, conn, conditions, getConditionValues());
    archiver.run();
  }

  private int getMaxId() throws SQLException {
    SqlSelect ss = new SqlSelect(source, conn);
    ss.select(Aggregate.MAX, "id");
    // The insert changelog uses this value to tell which rows are new.
    return ss.getInt("id");
  }

  // debug output
  public void printInsertBatch() {
    printBatch(QueryType.INSERT);
  }

  public void printDeleteBatch() {
    printBatch(QueryType.DELETE);
  }


  public void copyInt(String field, SqlSelect select) throws SQLException {
    int v = select.getInt(field);
    set(field, v);
  }

  /**
   * Pre-fill fields from SqlSelect
   * NOTE: Does not synchronize, batch, changelog, etc.
   * @param select
   */
  public void setFrom(SqlSelect select) throws SQLException {
    setFrom(select, DataSchema.self());
  }

  public void setFrom(SqlSelect select, DataSchema schema) throws SQLException {
    ObjectSchema objschema = schema.getObject(source);
    for (String column : select.getColumns()) {
      if (objschema.containsField(column)) {
        FieldSchema field = objschema.getField(column);
        FieldSchema.TypeClass type = field.getTypeClass();
        if (type == FieldSchema.TypeClass.STRING) {
          set(column, select.getString(column));
        } else if (type == FieldSchema.TypeClass.INTEGER || type == FieldSchema.TypeClass.REFERENCE) {
          set(column, select.getInt(column));
        } else if (type == FieldSchema.TypeClass.DATE) {
          if (field.getType() == FieldType.DATETIME) {
            set(column, select.getDatetime(column));
          } else {
            set(column, select.getJavaDate(column));
          }
        } else if (type == FieldSchema.TypeClass.CURRENCY) {
          set(column, select.getCurrency(column));
        }
      }
    }
  }

  /**
   * Calls one of typed setter methods based on the provided value.
   * WARNING: Does not handle types explicitly, information may be lost on type detection.
   * @param field
   * @param value
   */
  public void setForUnknownType(String field, Object value) {
    if (value instanceof String) {
      set(field, (String) value);
    } else if (value instanceof Integer) {
      set(field, (Integer) value);
    } else if (value instanceof Byte) {
      // A Byte is unboxed and widened to the int setter.
      byte b = (byte) value;
      set(field, b);
    } else if (value instanceof common.date.Date) {
      set(field, (common.date.Date) value);
    } else if (value instanceof Date) {
      set(field, (Date) value);
    } else if (value instanceof Money) {
      set(field, (Money) value);
    }
  }

  /**
   * Converts the internal conditions into Conditions are returns them.
   */
  public Conditions makeConditions() {
    Conditions c = new Conditions();
    for (String condition : conditions) {
      c.add(condition);
    }
    for (Object value : this.conditionValues) {
      c.addParam(value);
    }
    return c;
  }

  public void upsert() throws SQLException {
    SqlSelect ss = new SqlSelect(source, conn);
    // The first set field is the only selected column; with no fields set, next() throws
    // NoSuchElementException.
    String firstField = fields.iterator().next();
    ss.select(firstField);
    ss.addConditions(makeConditions());
    // An existing matching row leads to an update, otherwise an insert.
    if (ss.isEmpty()) {
      insert();
    } else {
      update();
    }
  }

  public void setNewLocalDateTime(String fieldname, Optional<LocalDateTime> value) {
    value.ifPresent(d -> set(fieldname, d.atZone(ZoneId.systemDefault())));
  }

  public SqlUpdate where(String fieldname, int value){
    condition(fieldname, value);
    return this;
  }

  public void whereId(int id) {
    condition("id", id);
  }

}
