/*
 * Returns a value for the given field, empty when there is none.
 */
package core.forms;

import common.base.model.FieldMeta;

import java.util.Optional;

@FunctionalInterface
public interface ValueProvider {
    Optional<Object> value(FieldMeta field);
}
