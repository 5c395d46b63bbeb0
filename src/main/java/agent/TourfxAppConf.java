/*
 * Declares the object metadata the application uses and how each object maps to the database and
 * to text. The fixed lists are combined into two lookup maps when the instance is built: objects
 * with an explicit mapping or text form keep it, and every other object gets a default. The two
 * maps are built last because they read the lists declared before them.
 */
package agent;

import base.model.meta.PrintTemplateMeta;
import base.user.model.meta.UserSettingsMeta;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.app.model.AppConf;
import common.base.CurrencyMeta;
import common.base.model.FieldMeta;
import common.base.model.ObjStrRepr;
import common.base.model.ObjectMeta;
import common.base.util.EnumUtils;
import common.db.ResultSet;
import common.db.model.DbObjectMeta;
import common.db.model.DbObjectMetaBuilder;

import core.model.UserMeta;

import financial.model.meta.InvoiceTemplateMeta;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import order.model.OrderCatalogOrdering;
import order.model.meta.OrderPropertyMeta;

import tourism.model.meta.ServiceSupplierCompanyMeta;

public class TourfxAppConf implements AppConf {

    /**
     * The five objects that the application knows about, and the key set that every derived map
     * covers.
     */
    private final List<ObjectMeta<?>> objects = ImmutableList.of(
            UserMeta.USER,
            UserSettingsMeta.USER_SETTINGS,
            CurrencyMeta.CURRENCY,
            PrintTemplateMeta.PRINT_TEMPLATE,
            InvoiceTemplateMeta.INVOICE_TEMPLATE
    );

    /**
     * Explicit table mappings: field-to-column renames, fields that are not stored, and a custom
     * load/store pair for the catalog ordering.
     */
    private final List<DbObjectMetaBuilder> dbMappings = ImmutableList.of(
            DbObjectMeta.dbMap(UserMeta.USER, "users")
                    .map(UserMeta.Field.MainRole, "default_role")
                    .skip(UserMeta.Field.Roles),

            DbObjectMeta.dbMap(UserSettingsMeta.USER_SETTINGS, "user_settings")
                    .map(UserSettingsMeta.Field.DontOpenDefaultForms,
                            "not_open_default_forms")
                    .persist(
                            UserSettingsMeta.Field.OrderCatalogOrdering,
                            this::loadOrdering,
                            this::storeOrdering
                    ),

            DbObjectMeta.dbMap(CurrencyMeta.CURRENCY, "currencies")
                    .map(CurrencyMeta.Field.Code, "name")
                    .skip(CurrencyMeta.Field.Supported),

            DbObjectMeta.dbMap(PrintTemplateMeta.PRINT_TEMPLATE, "template_names")

    );

    private final List<ObjStrRepr> objStrRepresentations = ImmutableList.of(
            strRepr(PrintTemplateMeta.PRINT_TEMPLATE, PrintTemplateMeta.Field.Name),
            strRepr(InvoiceTemplateMeta.INVOICE_TEMPLATE, InvoiceTemplateMeta.Field.Name)
    );

    /**
     * Fields whose titles come from a specific dictionary key.
     */
    private final Map<FieldMeta, String> fieldTitleKeys = ImmutableMap.<FieldMeta,String>builder()
            .put(ServiceSupplierCompanyMeta.Field.Main, "mainLegalEntity")
            .put(OrderPropertyMeta.Field.Position, "fieldPosition")
            .build();

    /**
     * This initializer runs after the lists above it, which createDbMappings reads. The lambda
     * inside reads this same field only when it is called, so it sees the finished map once this
     * assignment is done.
     */
    private Map<ObjectMeta<?>, DbObjectMeta<ObjectMeta<?>>> dbMetaMapping =
            createDbMappings();

    private Map<ObjectMeta<?>, ObjStrRepr> objStrReprMap =
            createObjStrReprMap();

    @Override
    public List<ObjectMeta<?>> objects() {
        return objects;
    }

    @Override
    public Map<ObjectMeta<?>, DbObjectMeta<ObjectMeta<?>>> dbMetaMapping() {
        return dbMetaMapping;
    }

    @Override
    public Map<ObjectMeta<?>, ObjStrRepr> objStrRepresentations() {
        return objStrReprMap;
    }

    @Override
    public Map<FieldMeta, String> fieldTitleKeys() {
        return fieldTitleKeys;
    }

    /**
     * Builds each explicit mapping, keyed by its own meta, and then gives each remaining object a
     * DbObjectMeta.plural mapping. With the lists as they stand, InvoiceTemplateMeta is the only
     * object that gets the plural default. The result is an immutable copy.
     */
    private Map<ObjectMeta<?>, DbObjectMeta<ObjectMeta<?>>> createDbMappings() {
        final Map<ObjectMeta<?>, DbObjectMeta<ObjectMeta<?>>> result =
                Maps.newHashMapWithExpectedSize(objects.size());

        for (DbObjectMetaBuilder builder : dbMappings) {
            DbObjectMeta<ObjectMeta<?>> dbObjectMeta =
                    builder.build(o -> dbMetaMapping.get(o));
            result.put(dbObjectMeta.meta(), dbObjectMeta);
        }

        for (ObjectMeta<?> o : objects) {
            if (!result.containsKey(o)) {
                result.put(
                        o,
                        DbObjectMeta.plural(o, this::getDbMeta)
                );
            }
        }

        return ImmutableMap.copyOf(result);
    }

    /**
     * The two explicit text forms come first. The other three objects fall back to
     * createDefaultObjStrRepr.
     */
    private Map<ObjectMeta<?>, ObjStrRepr> createObjStrReprMap() {
        final Map<ObjectMeta<?>, ObjStrRepr> result = Maps.newHashMap();

        for (ObjStrRepr objStrRepr: objStrRepresentations) {
            result.put(objStrRepr.objectMeta(), objStrRepr);
        }

        for (ObjectMeta<?> o : objects) {
            if (!result.containsKey(o)) {
                result.put(o, createDefaultObjStrRepr(o));
            }
        }

        return ImmutableMap.copyOf(result);
    }

    private ObjStrRepr createDefaultObjStrRepr(ObjectMeta<?> meta) {
        // Uses the field named Name as the text form when the object has one, and a stub
        // otherwise.
        return meta.findFieldByName("Name")
                .map(f -> ObjStrRepr.byField(meta, f))
                .orElseGet(() -> ObjStrRepr.stub(meta));
    }

    private ObjStrRepr strRepr(ObjectMeta<?> meta, FieldMeta field) {
        return ObjStrRepr.byField(meta, field);
    }

    private void storeOrdering(Object o,
                               int parameterIndex,
                               PreparedStatement statement) throws SQLException {
        // Writes the enum constant's name. A value that is not an OrderCatalogOrdering, including
        // null, is stored as an empty string.
        statement.setString(
                parameterIndex,
                o instanceof OrderCatalogOrdering ? ((OrderCatalogOrdering) o).name() : ""
        );
    }

    private OrderCatalogOrdering loadOrdering(int columnIndex,
                                              ResultSet resultSet)
            throws SQLException {
        // Maps the stored text back to an OrderCatalogOrdering by constant name, and falls back to
        // ByTourStart when no constant matches.
        return EnumUtils.findByName(resultSet.getString(columnIndex),
                          OrderCatalogOrdering.values())
                .orElse(OrderCatalogOrdering.ByTourStart);
    }



}
