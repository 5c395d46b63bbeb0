/*
 * Table row that also holds extra values keyed by path, in a map created only on the first
 * setPathValue call.
 */
package catalog.model;

import com.google.common.collect.Maps;

import common.swing.component.table.Row;

import java.util.Map;

public class CatalogRow extends Row {
  private Map<String, Object> pathValues;

  public CatalogRow(int id) {
    super(id);
  }

  public void setPathValue(String path, Object value) {
    if (pathValues == null) {
      pathValues = Maps.newHashMap();
    }
    pathValues.put(path, value);
  }

  /**
   * Null is returned both for an unknown path and before any value was set.
   */
  public Object getPathValue(String path) {
    if (pathValues != null) {
      return pathValues.get(path);
    }
    return null;
  }
}
