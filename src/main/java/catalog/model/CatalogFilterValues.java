/*
 * Immutable record of the filter values saved for one object; with and withId return copies that
 * differ in one field.
 */
package catalog.model;

public class CatalogFilterValues {
  public final int id;
  public final String objectName;
  public final FilterValues values;

  public CatalogFilterValues(int id, String objectName, FilterValues values) {
    this.id = id;
    this.objectName = objectName;
    this.values = values;
  }

  public CatalogFilterValues with(FilterValues values) {
    return new CatalogFilterValues(id, objectName, values);
  }

  /**
   * Returns this same instance when the id does not change.
   */
  public CatalogFilterValues withId(int id) {
    if (id == this.id) {
      return this;
    }
    return new CatalogFilterValues(id, objectName, values);
  }
}
