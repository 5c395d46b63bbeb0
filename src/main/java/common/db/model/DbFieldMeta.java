/*
 * Supplies SQL names for fields; the default snakifies the simple name of the field meta's runtime
 * class.
 */
package common.db.model;

import common.base.model.FieldMeta;
import common.base.util.StringUtils;

public interface DbFieldMeta {
    static DbFieldMeta getDefault() {
        return DEFAULT_IMPL;
    }

    DbFieldMeta DEFAULT_IMPL = meta -> StringUtils.snakify(meta.getClass().getSimpleName());

    String sqlName(FieldMeta submeta);

}
