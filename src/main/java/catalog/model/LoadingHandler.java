/*
 * Contract for loading: supply extra paths, then compute a field's value from loaded extras and a
 * default.
 */
package catalog.model;

import java.util.Collection;
import java.util.Map;

import view.schema.FieldView;

public interface LoadingHandler {
  Collection<String> getExtraPaths();
  Object getValue(FieldView fieldView, Map<String, Object> extraValues, Object defaultValue);
}
