/*
 * A filter value holding one string; it equals another only when the other is also a
 * StringFilterValue with an equal filter name and value.
 */
package catalog.model;

public class StringFilterValue extends FilterValue {

  public final String value;

  public StringFilterValue(String filterName, String value) {
    super(filterName);
    this.value = value;
  }

  @Override
  public boolean equalsTo(FilterValue other) {
    if (other == this) {
      return true;
    }

    if ( !(other instanceof StringFilterValue)) {
      return false;
    }

    StringFilterValue that = (StringFilterValue) other;
    return this.filterName.equals(that.filterName) && this.value.equals(that.value);
  }
}
