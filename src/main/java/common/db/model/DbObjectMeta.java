/*
 * Describes how an object meta is stored in SQL: its table name, its column names, the mappings
 * for inner objects, subs and references, and optional custom reading and writing of single
 * fields. Default methods derive each name by snakifying the meta or field name. The static
 * factories and wrapper classes override only the table name, column names or reference lookup.
 * BuilderImpl records overrides in maps and hands them to BuiltDbObjectMeta at build time. Because
 * every mapping is also a builder whose build returns itself, finished mappings and builders can
 * be passed interchangeably.
 */
package common.db.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.ExceptionalBiFunction;
import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.ObjectMeta;
import common.base.model.SubMeta;
import common.base.util.StringUtils;
import common.db.ResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public interface DbObjectMeta<M extends ObjectMeta<?>> extends DbObjectMetaBuilder<M> {

    /**
     * Custom conversion for one field: set binds a value at a statement parameter index, and get
     * reads it back from a result column index.
     */
    interface FieldPersistence {
        void set(Object value, int index, PreparedStatement statement) throws SQLException;
        Object get(int index, ResultSet resultSet) throws SQLException;
    }

    M meta();

    default String tableName() {
        return StringUtils.snakify(meta().getName());
    }

    @Override
    default DbObjectMeta<M> build(DbObjectResolver resolver) {
        return this;
    }

    default String columnName(FieldMeta fm) {
        return StringUtils.snakify(fm.name());
    }

    default <IM extends InnerMeta> DbObjectMeta<ObjectMeta<?>> inner(IM meta) {
        return singular(meta.meta());
    }

    default DbObjectMeta<ObjectMeta<?>> sub(SubMeta meta) {
        return defaultSub(meta);
    }

    default DbObjectMeta<ObjectMeta<?>> defaultSub(SubMeta meta) {
        // Subs default to a table named after the sub meta plus s, and references back to this
        // object's meta resolve to this mapping.
        return new Sub<>(meta.meta(), downcast());
    }

    default DbObjectMeta<ObjectMeta<?>> ref(ObjectMeta<?> meta) {
        return defaultRef(meta);
    }

    default DbObjectMeta<ObjectMeta<?>> defaultRef(ObjectMeta<?> meta) {
        return plural(meta);
    }

    default List<FieldMeta> fields() {
        return meta().allFields();
    }

    default List<FieldMeta> refResolvingFields() {
        return meta().refResolvingFields();
    }

    /**
     * Only the meta carries over into the wrapper, so other overrides of this mapping don't apply.
     * With prefix home_, a field whose snakified name is street maps to home_street.
     */
    default DbObjectMeta<ObjectMeta<?>> prefixField(String fieldPrefix) {
        return new DbObjectMeta.Base<M>(this.meta()) {
            @Override
            public String columnName(FieldMeta fm) {
                return fieldPrefix + super.columnName(fm);
            }
        }.downcast();
    }

    default DbObjectMeta<ObjectMeta<?>> downcast() {
        // Unchecked cast: it returns the same object and only changes the static type.
        return (DbObjectMeta<ObjectMeta<?>>)this;
    }

    static <M extends ObjectMeta<?>> BuilderImpl<M> dbMap(M meta, String tableName) {
        return new BuilderImpl<>(meta, tableName);
    }

    default Optional<FieldPersistence> fieldPersistence(FieldMeta fm) {
        return Optional.empty();
    }

    /**
     * Collects overrides through chained calls and turns them into a BuiltDbObjectMeta on build.
     */
    class BuilderImpl<M extends ObjectMeta<?>> implements DbObjectMetaBuilder<M> {

        private final M meta;
        private final String tableName;
        protected final Map<FieldMeta, String> fieldMap;
        protected Map<FieldMeta, FieldPersistence> fieldPersistence;
        private final Map<InnerMeta, String> innerPrefixes;
        private final Map<InnerMeta, BuilderInnerImpl<M>> inners;
        protected final Set<FieldMeta> skipped;

        public BuilderImpl(M meta, String tableName) {
            this.meta = meta;
            this.tableName = tableName;
            fieldMap = Maps.newHashMap();
            innerPrefixes = Maps.newHashMap();
            inners = Maps.newHashMap();
            skipped = Sets.newHashSet();
            // The immutable empty map avoids an allocation when no field has custom persistence;
            // persist swaps in a writable map on first use.
            fieldPersistence = Collections.emptyMap();
        }

        public BuilderImpl<M> map(FieldMeta fm, String columnName) {
            fieldMap.put(fm, columnName);
            return this;
        }

        public BuilderImpl<M> prefix(InnerMeta im, String prefix) {
            innerPrefixes.put(im, prefix);
            return this;
        }

        public BuilderImpl<M> skip(FieldMeta fm) {
            skipped.add(fm);
            return this;
        }


        public BuilderImpl<M> persist(
                final FieldMeta scalarFm,
                final ExceptionalBiFunction<Integer, ResultSet, Object> loader,
                final ExceptionalTriConsumer<Object, Integer, PreparedStatement> storer
        ) {
            // A mapping built before the first persist call keeps the empty map, since the map
            // object is replaced here rather than filled.
            if (fieldPersistence.isEmpty()) {
                fieldPersistence = Maps.newHashMap();
            }
            fieldPersistence.put(scalarFm, new FieldPersistence() {
                @Override
                public void set(Object value, int index, PreparedStatement statement) throws SQLException {
                    try {
                        storer.accept(value, index, statement);
                    } catch (Exception e) {
                        throw toSQLException(e);
                    }
                }
                @Override
                public Object get(int index, ResultSet resultSet) throws SQLException {
                    try {
                        return loader.apply(index, resultSet);
                    } catch (Exception e) {
                        throw toSQLException(e);
                    }
                }
            });
            return this;
        }

        /**
         * SQL exceptions are returned for the caller to throw. Any other exception is wrapped in a
         * RuntimeException and thrown from here, so for those the method never returns.
         */
        public SQLException toSQLException(Exception e) {
            if (e instanceof SQLException) {
                return (SQLException)e;
            } else {
                throw new RuntimeException(e);
            }
        }

        @Override
        public DbObjectMeta<M> build(DbObjectResolver resolver) {
            return new BuiltDbObjectMeta<>(meta, tableName, fieldMap, fieldPersistence, skipped, innerPrefixes, inners, resolver);
        }

        public BuilderImpl<M> mapInner(InnerMeta im) {
            // Returns the inner builder, so later chained calls configure the inner object until
            // build, which builds the enclosing mapping.
            BuilderInnerImpl<M> builder = new BuilderInnerImpl<>(im, this);
            inners.put(im, builder);
            return builder;
        }
    }

    @FunctionalInterface
    interface ExceptionalTriConsumer<A, B, C> {
        void accept(A value, B index, C statement) throws Exception;
    }

    /**
     * Has its own column map, skip set and persistence map, but shares the outer meta. It
     * delegates build and further mapInner calls to the enclosing builder, so a chain started from
     * an inner builder registers new inners on the enclosing one.
     */
    class BuilderInnerImpl<M extends ObjectMeta<?>> extends BuilderImpl<M> {
        private final BuilderImpl<M> enclosing;
        private final InnerMeta innerMeta;

        public BuilderInnerImpl(InnerMeta im, BuilderImpl<M> impl) {
            super(impl.meta, "");
            this.innerMeta = im;
            enclosing = impl;
        }

        @Override
        public DbObjectMeta<M> build(DbObjectResolver resolver) {
            return enclosing.build(resolver);
        }

        public DbObjectMeta<ObjectMeta<?>> buildInner(DbObjectResolver resolver) {
            // The inner mapping has no table name of its own and no nested prefixes or inners.
            return new BuiltDbObjectMeta<>(innerMeta.meta(), "", fieldMap, fieldPersistence, skipped, Collections.emptyMap(), Collections.emptyMap(), resolver);
        }

        @Override
        public BuilderImpl<M> mapInner(InnerMeta im) {
            return enclosing.mapInner(im);
        }
    }

    class Base<M extends ObjectMeta<?>> implements DbObjectMeta<M> {
        private final M meta;

        public Base(M meta) {
            this.meta = meta;
        }

        @Override
        public M meta() {
            return meta;
        }

        @Override
        public String toString() {
            return meta + " -> " + tableName();
        }
    }

    class Sub<M extends ObjectMeta<?>> extends DbObjectMeta.Base<M> {

        private final DbObjectMeta<ObjectMeta<?>> parent;

        public Sub(M meta, DbObjectMeta<ObjectMeta<?>> parent) {
            super(meta);
            this.parent = parent;
        }

        public String tableName() {
            return StringUtils.snakify(meta().getName()) + "s";
        }

        public DbObjectMeta<ObjectMeta<?>> ref(ObjectMeta<?> meta) {
            // Identity comparison: only the parent's own meta object returns the parent mapping;
            // other metas get the default plural mapping.
            if (meta == parent.meta()) {
                return parent;
            } else {
                return super.ref(meta);
            }
        }
    }

    static <M1 extends ObjectMeta<?>> DbObjectMeta<M1> singular(M1 meta) {
        // meta is the only abstract method, so a lambda suffices; the table name is the snakified
        // meta name with no plural suffix.
        return () -> meta;
    }

    static <M1 extends ObjectMeta<?>> DbObjectMeta<M1> plural(M1 meta) {
        return new DbObjectMeta.Base<M1>(meta) {
            @Override
            public String tableName() {
                return StringUtils.snakify(meta().getName()) + "s";
            }
        };
    }

    static <M1 extends ObjectMeta<?>> DbObjectMeta<M1> plural(M1 meta, DbObjectResolver resolver) {
        return new DbObjectMeta.Base<M1>(meta) {
            @Override
            public String tableName() {
                // Branches on the snakified name: category becomes categories, address becomes
                // addresses, and user becomes users.
                String snakify = StringUtils.snakify(meta().getName());
                if (snakify.endsWith("y")) {
                    return snakify.substring(0, snakify.length()-1) + "ies";
                } else if (snakify.endsWith("ss")) {
                    return snakify + "es";
                } else {
                    return snakify + "s";
                }
            }

            @Override
            public DbObjectMeta<ObjectMeta<?>> ref(ObjectMeta<?> meta) {
                // References are answered by the resolver alone, and its result is returned
                // unchanged.
                return resolver.apply(meta);
            }
        };
    }

    default <I extends Enum<I>> DbObjectMeta<M> prefixInnerFields(Function<I, String> prefixFunc) {
        return new Base<M>(meta()) {
            @Override
            public DbObjectMeta<ObjectMeta<?>> inner(InnerMeta meta) {
                return prefix(meta, prefixFunc.apply((I) meta));
            }
        };
    }
    
    default DbObjectMeta<ObjectMeta<?>> prefix(InnerMeta meta, String prefix) {
        return DbObjectMeta.singular(meta.meta()).prefixField(prefix);
    }

}
