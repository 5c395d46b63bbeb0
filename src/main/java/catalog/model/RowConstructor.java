/*
 * Fills a row from one result's path-to-value map, replacing default field display values.
 */
package catalog.model;

import java.util.Map;

import view.schema.ObjectView;

public interface RowConstructor {

  public void loadRow(CatalogRow row, ObjectView objectView, Map<String, Object> values);
}
