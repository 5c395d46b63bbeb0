/*
 * Produces a table mapping once a resolver for referenced objects is available.
 */
package common.db.model;

import common.base.model.ObjectMeta;

public interface DbObjectMetaBuilder<M extends ObjectMeta<?>> {
    DbObjectMeta<M> build(DbObjectResolver resolver);
}
