/*
 * Defines the application configuration as a set of lookup maps. Its default methods answer
 * metadata queries from those maps and fall back to generated values when an object or field has
 * no entry.
 */
package common.app.model;

import common.base.model.FieldMeta;
import common.base.model.ObjStrRepr;
import common.base.model.ObjectMeta;
import common.db.model.DbMetaProvider;
import common.db.model.DbObjectMeta;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface AppConf extends DbMetaProvider {

    List<ObjectMeta<?>> objects();

    Map<ObjectMeta<?>, DbObjectMeta<ObjectMeta<?>>> dbMetaMapping();

    Map<ObjectMeta<?>, ObjStrRepr> objStrRepresentations();

    Map<FieldMeta, String> fieldTitleKeys();

    @Override
    default <M extends ObjectMeta<?>> DbObjectMeta<M> getDbMeta(M ometa) {
        // The raw Map lets the lookup accept any M. A missing entry yields plural metadata that
        // uses this same method to resolve related objects.
        Map map = dbMetaMapping();
        return map.containsKey(ometa) ? (DbObjectMeta<M>) map.get(ometa) :
                DbObjectMeta.plural(ometa, this::getDbMeta);
    }

    @Override
    default ObjStrRepr getObjStrRepr(ObjectMeta<?> ometa) {
        Map map = objStrRepresentations();
        return map.containsKey(ometa) ? (ObjStrRepr) map.get(ometa) :
                ObjStrRepr.stub(ometa);
    }

    default String getFieldTitleKey(FieldMeta field, Function<String, String> translate) {
        // Example: with no mapping, the field's title is passed to translate, and if that returns
        // an empty string the raw field name is returned instead.
        String key = fieldTitleKeys().getOrDefault(field, field.title());
        String value = translate.apply(key);
        if (value.isEmpty()) {
            value = field.name();
        }
        return value;
    }
}
