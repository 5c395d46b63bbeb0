/*
 * Looks up the table mapping used for a referenced or nested object meta.
 */
package common.db.model;

import common.base.model.ObjectMeta;

import java.util.function.Function;

public interface DbObjectResolver extends Function<ObjectMeta<?>, DbObjectMeta<ObjectMeta<?>>> {
}
