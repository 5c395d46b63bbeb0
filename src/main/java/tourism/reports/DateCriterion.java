/*
 * Names the order date column a report filters on, with each constant carrying the column name and
 * a numeric id. getDefault looks up the configured id and get looks up a constant by name; both
 * fall back to From when nothing matches.
 */
package tourism.reports;

import bl.Configuration;

import common.base.HasId;
import common.base.util.EnumUtils;

import java.util.Optional;

public enum DateCriterion implements HasId {

  From("from_date", 0),
  Until("until_date", 1),
  OrderDate("date", 2);

  public final String field;
  public final int id;

  DateCriterion(String field, int id) {
    this.field = field;
    this.id = id;
  }

  @Override
  public String toString() {
    return EnumUtils.getLabel(this);
  }

  public static DateCriterion getDefault() {
    return findById(Configuration.self().getInt("default_order_date_criterion")).orElse(From);
  }

  public static DateCriterion get(String name) {
    return EnumUtils.findByName(name, values()).orElse(From);
  }

  private static Optional<DateCriterion> findById(int id) {
    return EnumUtils.findById(id, values());
  }

  public String getField() {
    return field;
  }

  /**
   * Qualifies the column with a table alias, so alias o with Until gives o.until_date.
   */
  public String getField(String alias) {
    return alias + "." + getField();
  }

  @Override
  public int getId() {
    return id;
  }
}
