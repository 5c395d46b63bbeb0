/*
 * Looks up the table mapping and the string representation for object metas.
 */
package common.db.model;

import common.base.model.ObjStrRepr;
import common.base.model.ObjectMeta;

public interface DbMetaProvider {
    <M extends ObjectMeta<?>> DbObjectMeta<M> getDbMeta(M in);

    ObjStrRepr getObjStrRepr(ObjectMeta<?> submeta);
}
