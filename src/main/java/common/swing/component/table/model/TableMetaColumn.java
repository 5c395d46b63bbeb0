/*
 * Column definition for tables of Obj rows, resolved against ObjectMeta. Each default method
 * delegates to a default* counterpart, so implementations can override one and still call the
 * standard behaviour. A name without a matching field maps to the objSelf sentinel, whose values
 * come from getCustomValue.
 */
package common.swing.component.table.model;

import common.base.model.FieldMeta;
import common.base.model.Obj;
import common.base.model.ObjectMeta;
import common.base.util.StringUtils;
import common.swing.component.table.renderer.StyledRendererHandler;

import java.util.Optional;

public interface TableMetaColumn<T extends Obj> {

    String name();
    int    width();

    default FieldMeta field(ObjectMeta<T> objectMeta) {
        return defaultField(objectMeta);
    }

    default FieldMeta defaultField(ObjectMeta<T> objectMeta) {
        // No field with this name yields the objSelf sentinel instead of an error.
        return objectMeta.findFieldByName(name()).orElseGet(FieldMeta::objSelf);
    }

    default Class<?> type(ObjectMeta<T> objectMeta) {
        return defaultType(objectMeta);
    }

    /**
     * Enum fields are reported as String, and a missing field is also String.
     */
    default Class<?> defaultType(ObjectMeta<T> objectMeta) {
        return objectMeta.findFieldByName(name())
                .map(FieldMeta::cls)
                .map(cls -> Enum.class.isAssignableFrom(cls) ?  String.class : cls)
                .orElse(String.class);
    }

    default String titleKey() {
        return defaultTitleKey();
    }

    default Object getValue(FieldMeta field, T obj) {
        return defaultGetValue(field, obj);
    }

    default Object defaultGetValue(FieldMeta field, T obj) {
        // The comparison is by reference against the sentinel returned by FieldMeta.objSelf().
        if (field == FieldMeta.objSelf()) {
            return getCustomValue(obj);
        }
        return obj.getValue(field);
    }

    /**
     * Null unless overridden, so sentinel columns show nothing by default.
     */
    default Object getCustomValue(T obj) {
        return null;
    }

    /**
     * Casts this to Enum, so an implementation that is not an enum throws ClassCastException here;
     * an enum constant Amount gives "amount".
     */
    default String defaultTitleKey() {
        return StringUtils.uncapitalize(((Enum<?>)this).name());
    }

    default Optional<StyledRendererHandler<T>> styledValueRenderer() {
        return Optional.empty();
    }

    /**
     * Linear scan returning the first name match; a missing name throws IllegalArgumentException.
     */
    static <T extends Obj> TableMetaColumn<T> findByName(String name, TableMetaColumn<T>[] list) {
        for (TableMetaColumn<T> column : list) {
            if (name.equals(column.name())) return column;
        }
        throw new IllegalArgumentException("Not found column '"+name+"'");
    }
}
