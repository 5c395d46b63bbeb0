/*
 * Describes an inner object by name and ObjectMeta; jsonName derives from the name, and
 * throwNotImplemented always throws.
 */
package common.base.model;

import common.base.util.StringUtils;

public interface InnerMeta {
  String name();
  ObjectMeta<?> meta();

  default String jsonName() {
    return StringUtils.uncapitalize(name());
  }

  default ObjectMeta<?> throwNotImplemented(InnerMeta meta) {
    throw new IllegalArgumentException("meta() is not implemented for " + meta.name());
  }
}
