/*
 * Base for one named filter value; subclasses hold the value and must define equivalence.
 */
package catalog.model;

import common.base.Equivalence;

public abstract class FilterValue implements Equivalence<FilterValue> {
  public final String filterName;

  public FilterValue(String filterName) {
    this.filterName = filterName;
  }
}
