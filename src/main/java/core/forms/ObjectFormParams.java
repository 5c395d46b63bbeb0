/*
 * Bundles the metadata provider, the cached list provider and the object form context into one
 * value passed to a form. All three are final public fields, but the context itself can still take
 * parameters through withParam.
 */
package core.forms;

import common.base.model.IdObj;
import common.db.model.DbMetaProvider;

import core.CachedListProvider;

public class ObjectFormParams<T extends IdObj> {
    public final DbMetaProvider dbMetaProvider;

    public final CachedListProvider cachedListProvider;
    public final ObjectFormContext<T, IdObj> context;

    public ObjectFormParams(DbMetaProvider dbMetaProvider, CachedListProvider cachedListProvider, ObjectFormContext<T, IdObj> context) {
        this.dbMetaProvider = dbMetaProvider;
        this.cachedListProvider = cachedListProvider;
        this.context = context;
    }

}
