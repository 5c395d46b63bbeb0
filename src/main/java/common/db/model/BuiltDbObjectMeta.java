/*
 * Holds the table mapping produced by a builder: explicit column names, skipped fields, per-field
 * persistence, prefixes for inner objects, and builders for inner objects mapped separately.
 * Lookups fall back to the interface defaults when no override was recorded. References and subs
 * go through the resolver supplied at build time. The maps are the builder's own objects, stored
 * here without copying.
 */
package common.db.model;

import com.google.common.base.Preconditions;

import common.base.StreamUtils;
import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.ObjectMeta;
import common.base.model.SubMeta;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class BuiltDbObjectMeta<M extends ObjectMeta<?>> implements DbObjectMeta<M> {

    private final Map<FieldMeta, String> fMap;
    private final DbObjectResolver resolver;
    private final M meta;
    private final String tableName;
    private final Set<FieldMeta> skipped;
    private final Map<InnerMeta, String> innerPrefixes;
    private final Map<InnerMeta, DbObjectMeta.BuilderInnerImpl<M>> inners;
    private final Map<FieldMeta, FieldPersistence> fPersistence;

    public BuiltDbObjectMeta(M meta,
                             String tableName,
                             Map<FieldMeta, String> fMap,
                             Map<FieldMeta, FieldPersistence> fPersistence,
                             Set<FieldMeta> skipped,
                             Map<InnerMeta, String> innerPrefixes,
                             Map<InnerMeta, DbObjectMeta.BuilderInnerImpl<M>> inners,
                             DbObjectResolver resolver) {
        this.meta = meta;
        this.tableName = tableName;
        this.fMap = fMap;
        this.fPersistence = fPersistence;
        this.skipped = skipped;
        this.innerPrefixes = innerPrefixes;
        this.inners = inners;
        this.resolver = resolver;
    }

    @Override
    public M meta() {
        return meta;
    }

    @Override
    public String tableName() {
        return tableName;
    }

    @Override
    public String columnName(FieldMeta fm) {
        // Only fields given an explicit column through the builder's map call are looked up here;
        // every other field gets its snakified name.
        if (fMap.containsKey(fm)) {
            return fMap.get(fm);
        } else {
            return DbObjectMeta.super.columnName(fm);
        }
    }

    @Override
    public List<FieldMeta> fields() {
        // With nothing skipped, the meta's own list is returned as is; otherwise a filtered list
        // drops each skipped field.
        if (skipped.isEmpty()) {
            return meta().allFields();
        } else {
            return StreamUtils.filter(meta().allFields(), meta -> !skipped.contains(meta));
        }
    }

    @Override
    public List<FieldMeta> refResolvingFields() {
        if (skipped.isEmpty()) {
            return meta().refResolvingFields();
        } else {
            return StreamUtils.filter(meta().refResolvingFields(), meta -> !skipped.contains(meta));
        }
    }

    @Override
    public DbObjectMeta<ObjectMeta<?>> ref(ObjectMeta<?> meta) {
        DbObjectMeta<ObjectMeta<?>> objectMetaDbObjectMeta = resolver.apply(meta);
        // The resolver must know every referenced meta; a null result fails here with a
        // NullPointerException that names the meta.
        Preconditions.checkNotNull(objectMetaDbObjectMeta, "Cannot resolve DbObjectMeta for " + meta.getName());
        return objectMetaDbObjectMeta;
    }

    @Override
    public <IM extends InnerMeta> DbObjectMeta<ObjectMeta<?>> inner(IM meta) {
        // Inners registered through mapInner build their own mapping with this resolver. Any other
        // inner uses plain snakified column names under its recorded prefix, or no prefix when
        // none was set.
        if (inners.containsKey(meta)) {
            return inners.get(meta).buildInner(resolver);
        } else {
            return DbObjectMeta.singular(meta.meta()).prefixField(innerPrefixes.getOrDefault(meta, ""));
        }
    }

    @Override
    public DbObjectMeta<ObjectMeta<?>> sub(SubMeta meta) {
        // A resolver entry wins; without one the sub gets a pluralised table name, for example
        // category becoming categories.
        return Optional.ofNullable(resolver.apply(meta.meta())).orElseGet(() ->
                DbObjectMeta.plural(meta.meta(), resolver));
    }

    @Override
    public String toString() {
        return meta + " -> " + tableName;
    }

    @Override
    public Optional<FieldPersistence> fieldPersistence(FieldMeta fm) {
        return Optional.ofNullable(fPersistence.get(fm));
    }
}
