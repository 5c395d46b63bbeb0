/*
 * Describes how to render an object's display string: the meta it applies to, the fields its
 * renderer needs, and a renderer that reads those fields through a lookup function.
 */
package common.base.model;

import common.base.util.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public interface ObjStrRepr {

    /**
     * Requires no fields and always renders "UNDEFINED".
     */
    static ObjStrRepr stub(ObjectMeta<?> meta) {
        return create(meta, Collections.emptyList(), s -> "UNDEFINED");
    }

    ObjectMeta<?> objectMeta();

    List<FieldMeta> fields();

    String render(Function<FieldMeta, Object> values);

    /**
     * Declares the single field as required and renders it through toStr.
     */
    static ObjStrRepr byField(ObjectMeta<?> meta, FieldMeta field) {
        return create(meta, CollectionUtils.single(field), toStr(field));
    }

    static ObjStrRepr create(ObjectMeta<?> objectMeta, List<FieldMeta> reqFields, Function<Function<FieldMeta, Object>, String> renderer) {
        return new ObjStrRepr() {
            @Override
            public ObjectMeta<?> objectMeta() {
                return objectMeta;
            }

            @Override
            public List<FieldMeta> fields() {
                return reqFields;
            }

            @Override
            public String render(Function<FieldMeta, Object> values) {
                return renderer.apply(values);
            }
        };
    }

    /**
     * Renders the field's value with String.valueOf, or an empty string when the lookup returns
     * null.
     */
    static Function<Function<FieldMeta, Object>, String> toStr(FieldMeta field) {
        return values -> {
            Object value = values.apply(field);
            return value == null ? "" : String.valueOf(value);
        };
    }
}
