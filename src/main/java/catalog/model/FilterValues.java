/*
 * Holds named filter values, offers typed lookups by filter name and compares collections
 * regardless of order. Each lookup takes the first value with a matching name and falls back to an
 * empty string or 0.
 */
package catalog.model;

import com.google.common.collect.ImmutableList;

import common.base.Equivalence;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class FilterValues implements Equivalence<FilterValues> {
  /**
   * Shared instance holding no values.
   */
  public static final FilterValues EMPTY = new FilterValues(Collections.emptyList());

  public final List<FilterValue> values;

  public static FilterValues of(FilterValue... values) {
    // Copies the arguments into an ImmutableList, which rejects null elements.
    return new FilterValues(ImmutableList.copyOf(values));
  }

  /**
   * Keeps the list as given.
   */
  public FilterValues(List<FilterValue> values) {
    this.values = values;
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public Stream<FilterValue> stream() {
    return values.stream();
  }

  public String getString(String filterName) {
    return filterValue(filterName)
        .filter(v -> v instanceof StringFilterValue)
        .map(v -> ((StringFilterValue)v).value)
        .orElse("");
  }

  /**
   * Only the first value with that name counts: if it is a string value, 0 is returned even when a
   * later value of the same name holds an int.
   */
  public int getInt(String filterName) {
    return filterValue(filterName)
        .filter(v -> v instanceof IntFilterValue)
        .map(v -> ((IntFilterValue)v).value)
        .orElse(0);
  }

  private Optional<FilterValue> filterValue(String filterName) {
    return values.stream().filter(v -> v.filterName.equals(filterName)).findFirst();
  }

  /**
   * True when every value has an equivalent on the other side and the reverse; counts are not
   * compared, so [a, a] matches [a].
   */
  @Override
  public boolean equalsTo(FilterValues other) {

    for (FilterValue value : values) {
      boolean found = false;

      for (FilterValue otherValue : other.values) {
        if (value.equalsTo(otherValue)) {
          found = true;
          break;
        }
      }
      if (!found) return false;
    }

    for (FilterValue otherValue : other.values) {
      boolean found = false;
      for (FilterValue value : values) {
        if (value.equalsTo(otherValue)) {
          found = true;
          break;
        }
      }
      if (!found) return false;
    }

    return true;
  }
}
