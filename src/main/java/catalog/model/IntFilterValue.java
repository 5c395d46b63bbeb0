/*
 * Filter value holding an int, given directly or taken from an object's id.
 */
package catalog.model;

import common.base.HasId;

public class IntFilterValue extends FilterValue {
  public final int value;

  public IntFilterValue(String filterName, HasId value) {
    this(filterName, value.getId());
  }

  public IntFilterValue(String filterName, int value) {
    super(filterName);
    this.value = value;
  }

  /**
   * Equivalent only to another IntFilterValue with the same filter name and number.
   */
  @Override
  public boolean equalsTo(FilterValue other) {

    if (other == this) return true;
    if (!(other instanceof IntFilterValue)) return false;
    IntFilterValue intOther = (IntFilterValue) other;

   return filterName.equals(intOther.filterName) && value == intOther.value;
  }
}
