/*
 * Describes a sub-object collection: its name, its element meta and the field that links back to
 * the parent. jsonName is the uncapitalized name.
 */
package common.base.model;

import common.base.util.StringUtils;

public interface SubMeta {
    String name();

    ObjectMeta<?> meta();

    FieldMeta parentRef();

    default String jsonName() {
        return StringUtils.uncapitalize(name());
    }

    default ObjectMeta throwNoMetaForSub() {
        throw new IllegalStateException("Not no meta defined for sub " + this);
    }
}
