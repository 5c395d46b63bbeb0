/*
 * Accumulates SQL WHERE fragments as strings that name fields in square brackets, along with an
 * optional list of positional parameters kept in call order. Most add methods funnel through
 * addCondition, which also consumes a pending weak mark set by markNextConditionAsWeak. Weakness
 * is recorded by the exact condition string in a lazily created set. Instances can be merged with
 * add(Conditions) or copied with every bracketed field prefixed through extend. Callers read the
 * results back through getConditions, getParams and isWeak.
 */
package common.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.base.date.DateUtils;
import common.base.util.StringUtils;
import common.date.LocalDateInterval;
import common.db.impl.SqlSelectBuilder;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lists of WHERE sql conditions and parameters, and supports simple operations
 * for adding some essential parts of conditions
 *
 */
public class Conditions {
  /**
   * Fragments in insertion order; duplicates are kept.
   */
  private final List<String> conditions = Lists.newArrayList();
  /**
   * Created on the first weak mark or merge; it holds the condition strings themselves, so any
   * equal string in conditions counts as weak too.
   */
  private Set<String> weakConditions;
  /**
   * Null until a first parameter arrives; getParams hides the null.
   */
  private List<Object> params;
  /**
   * Set by markNextConditionAsWeak and cleared by the next addCondition.
   */
  private boolean awaitingForWeakCondition;

  public void add(Conditions conditions) {
    // A source with no conditions is skipped entirely, including any params it holds.
    if (conditions.conditions.isEmpty())
      return;
    this.conditions.addAll(conditions.conditions);
    // Copies rather than shares the source's set, so later marks on either side stay separate.
    if (weakConditions == null) {
      if (conditions.weakConditions != null)
        weakConditions = Sets.newHashSet(conditions.weakConditions);
    } else if (conditions.weakConditions != null)
      weakConditions.addAll(conditions.weakConditions);
    if (params == null) {
      if (conditions.params != null)
        params = Lists.newArrayList(conditions.params);
    } else
      if (conditions.params != null)
        params.addAll(conditions.params);
  }

  /**
   * Builds a new instance in which every '[' becomes '[basis.', e.g. basis t turns "[id] = 5" into
   * "[t.id] = 5". Params are copied in order, and weak marks follow the rewritten strings. The
   * receiver is left unchanged.
   */
  public Conditions extend(String basis) {
    Conditions extentedConditions = new Conditions();
    if (params != null)
      extentedConditions.params = Lists.newArrayList(params);
    for (String condition : conditions) {
      String extendedCondition = addBasis(basis, condition);
      extentedConditions.addCondition(extendedCondition);
      if (weakConditions != null && weakConditions.contains(condition)) {
        if (extentedConditions.weakConditions == null)
          extentedConditions.weakConditions = Sets.newHashSetWithExpectedSize(weakConditions.size());
        extentedConditions.weakConditions.add(extendedCondition);
      }
    }
    return extentedConditions;
  }

  private String addBasis(String basis, String condition) {
    if (StringUtils.isEmpty(basis))
      return condition;
    // replaceAll takes a regex, so the bracket must be escaped; every bracket in the fragment is
    // rewritten, not just the first.
    return condition.replaceAll("\\[", "[" + basis + ".");
  }

  public List<Object> getParams() {
    // A present list is returned live, so callers' changes alter it; the empty case is an
    // immutable list.
    return params == null ? Collections.emptyList() : params;
  }

  private void createParamsIfNull() {
    if (params == null) {
      params = Lists.newArrayList();
    }
  }

  public Conditions() {
  }

  public void addParam(Object param) {
    createParamsIfNull();
    params.add(param);
  }

  public void addParams(Collection<? extends Object> params) {
    createParamsIfNull();
    this.params.addAll(params);
  }

  /**
   * By default query is build in form:
   * "[field] = ?", with field name in quotes, and with strictly one space around '='.
   * If your query contains sql construct like "cast(field as integer)", then it will not work.
   * So, you can use this function for complex queries, but you have to add appropriate quotes manually
   */
  public Conditions add(String condition) {
    addCondition(condition);
    return this;
  }

  /**
   * A pending weak mark lands on the next fragment added by any add method except add(Conditions),
   * which bypasses this path.
   */
  private void addCondition(String condition) {
    conditions.add(condition);
    checkWeakAwaiting();
  }

  public Conditions add(String fieldName, int fieldValue) {
    addCondition("[" + fieldName + "] = " + fieldValue);
    return this;
  }

  public Conditions add(String fieldName, long fieldValue) {
    addCondition("[" + fieldName + "] = " + fieldValue);
    return this;
  }

  public Conditions add(String fieldName, String fieldValue) {
    // The value is quoted inline via SqlUtils rather than bound as a parameter.
    addCondition("[" + fieldName + "] = " + SqlUtils.quoteString(fieldValue));
    return this;
  }

  public Conditions add(String fieldName, Collection<? extends Number> ids) {
    addCondition("[" + fieldName + "]" + " in (" + SqlSelectBuilder.createNumberList(ids) + ")");
    checkWeakAwaiting();
    return this;
  }

  public void addStringCondition(String fieldName, Collection<String> values, boolean notIn) {
    addCondition("[" + fieldName + "]" + (notIn ? " not" : "") + " in (" + SqlSelectBuilder.createStringList(values) + ")");
    checkWeakAwaiting();
  }

  /**
   * Adds interval condition. If one of arguments is null then there is no upper/lower limit.
   *
   * @param fieldName name of the date type field
   */
  public void add(String fieldName, Date startDate, Date endDate) {
    // With both bounds null nothing is added, so a pending weak mark stays pending.
    if (startDate == null && endDate == null)
      return;
    StringBuilder queryFragment = new StringBuilder();
    if (startDate != null)
      queryFragment.append("[").append(fieldName).append("] >= ").append("'").append(formatSqlDate(startDate)).append("'");
    if (endDate != null) {
      if (queryFragment.length() > 0)
        queryFragment.append(" and ");
      // The upper bound is exclusive on the following day so the whole end day matches: end day D
      // yields < D+1, start day S yields >= S, and the two are joined by and when both exist.
      queryFragment.append("[").append(fieldName).append("] < ").append("'").append(formatSqlDate(DateUtils.nextDay(endDate))).append("'");
    }
    addCondition(queryFragment.toString());
  }

  /**
   * Only year, month and day are formatted, so any time of day in the bounds is dropped.
   */
  private static final Format df = new SimpleDateFormat("yyyy-MM-dd");

  private String formatSqlDate(Date date) {
    return df.format(date);
  }

  public void addNegative(String fieldName, long fieldValue) {
    addCondition("[" + fieldName + "]" + " <> " + fieldValue);
  }

  public void addNegative(String fieldName, int fieldValue) {
    addCondition("[" + fieldName + "]" + " <> " + fieldValue);
  }

  public void addNegative(String fieldName, Collection<Integer> fieldValue) {
    // An empty collection adds nothing rather than an empty not-in list.
    if (fieldValue.isEmpty())
      return;
    addCondition("[" + fieldName + "]" + " not in (" + SqlSelectBuilder.createIntList(fieldValue) + ")");
  }

  private void checkWeakAwaiting() {
    if (awaitingForWeakCondition) {
      markLastConditionAsWeak();
      awaitingForWeakCondition = false;
    }
  }

  /**
   * Marks the most recent fragment; on an empty list, get(-1) throws IndexOutOfBoundsException.
   */
  public void markLastConditionAsWeak() {
    if (weakConditions == null)
      weakConditions = Sets.newHashSet();
    weakConditions.add(conditions.get(conditions.size() - 1));
  }

  public Collection<String> getConditions() {
    return conditions;
  }

  public boolean isWeak(String condition) {
    return weakConditions != null && weakConditions.contains(condition);
  }

  /**
   * Takes effect only when the next fragment is appended through addCondition; repeated calls do
   * not stack.
   */
  public void markNextConditionAsWeak() {
    awaitingForWeakCondition = true;
  }

  public void addParams(Object first, Object... other) {
    addParam(first);
    for (Object param : other) {
      addParam(param);
    }
  }

  public void add(String fieldName, HasId obj) {
    add(fieldName, obj.getId());
  }

  /**
   * Booleans are written as 'Y' or 'N' text literals.
   */
  public void add(String fieldName, boolean b) {
    addCondition("[" + fieldName + "] = " + "'" + (b ? "Y" : "N") + "'");
  }

  public void addIds(String fieldName, Collection<? extends HasId> objects) {
    // Collects the ids into a list and reuses the in-list form.
    add(fieldName, objects.stream().map(HasId::getId).collect(Collectors.toList()));
  }

  public void addNegative(String fieldName, HasId obj) {
    addNegative(fieldName, obj.getId());
  }

  public void add(String name, LocalDateInterval interval) {
    // Goes through the date form, so the end day is included.
    add(name, DateUtils.toJavaDate(interval.start), DateUtils.toJavaDate(interval.end));
  }

  public static final Conditions EMPTY = new Conditions();
}
