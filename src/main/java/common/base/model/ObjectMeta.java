/*
 * Describes an object type: its declared fields, key fields, nested sub and inner metas, builder
 * and an optional undefined placeholder value. The subinterfaces ValueObject, Inner, Entity and
 * NamedEntity fix type() and choose the general fields that precede the declared ones: id alone,
 * id and guid, or id and the key field. List views are rebuilt from the fields(), subs() and
 * inners() arrays on every call, so an implementation only needs to supply those arrays. EMPTY is
 * a shared meta with no fields, and isEmpty() recognises it by identity.
 */
package common.base.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface ObjectMeta<T extends Obj> {

    enum ObjectType {
        Entity,
        NamedEntity,
        ValueObject,
        InnerObject
    }

    FieldMeta[] fields();

    List<FieldMeta> keyFields();

    default List<FieldMeta> mandatoryFields() {
        return Collections.emptyList();
    }

    ObjectBuilder<T, ? extends ObjectMeta> builder();

    default String title() {
        return StringUtils.uncapitalize(getClass().getSimpleName());
    }

    default Optional<T> undefined() {
        return Optional.empty();
    }

    default <M extends Entity<T>> Optional<Ref<M>> undefinedRef() {
        return Optional.empty();
    }

    default Optional<? extends Obj> undefinedBase() {
        return Optional.empty();
    }

    /**
     * Matching is by identity, not equals: obj counts as undefined only if it is the very instance
     * returned by undefined() or undefinedBase().
     */
    default boolean isUndefined(Obj obj) {
        if (undefined().isPresent() && undefined().get() == obj) {
            return true;
        }
        if (undefinedBase().isPresent() && undefinedBase().get() == obj) {
            return true;
        }
        return false;
    }

    /**
     * Prefers undefined() over undefinedBase(). The cast to R is unchecked, so a wrong R surfaces
     * as a ClassCastException at the caller.
     */
    default <R extends Obj> R undefinedObj() {
        if (undefined().isPresent()) {
            return (R) undefined().get();
        } else if (undefinedBase().isPresent()) {
            return (R) undefinedBase().get();
        } else {
            throw new IllegalStateException(getClass().getName() + " has no undefined nor undefinedRef value");
        }
    }

    default <M extends ObjectMeta<T>> ObjectBuilder<T, M> getBuilder() {
        return (ObjectBuilder<T, M>) builder();
    }

    default ObjectBuilder<? extends Obj, ? extends ObjectMeta> baseBuilder() {
        throw new IllegalStateException("BaseBuilder is not defined for " + getClass().getName());
    }

    /**
     * Each call makes a fresh immutable copy of fields(); ImmutableList.copyOf throws
     * NullPointerException if the array holds a null element.
     */
    default List<FieldMeta> getFields() {
        return ImmutableList.copyOf(fields());
    }

    default SubMeta[] subs() {
        return new SubMeta[0];
    }

    default List<SubMeta> getSubs() {
        return ImmutableList.copyOf(subs());
    }

    default InnerMeta[] inners() {
        return new InnerMeta[0];
    }

    default List<InnerMeta> getInners() {
        return ImmutableList.copyOf(inners());
    }

    default boolean useSimpleRef() {
        return false;
    }

    default List<FieldMeta> generalFields() {
        return Collections.singletonList(FieldMeta.id());
    }

    /**
     * refFields and refObjects filter the same list in the same order, so index i in one lines up
     * with index i in the other.
     */
    default List<FieldMeta> refFields() {
        return getFields().stream().filter(FieldMeta::isRef).collect(Collectors.toList());
    }

    default List<ObjectMeta<?>> refObjects() {
        return getFields().stream().filter(FieldMeta::isRef).map(FieldMeta::refObject).collect(Collectors.toList());
    }

    default boolean hasKeyFields() {
        return !keyFields().isEmpty();
    }

    /**
     * Unlike allFields, this uses generalFields(), so a NamedEntity yields id and its key field
     * before the declared fields.
     */
    default Stream<FieldMeta> allFieldsStream() {
        return Stream.concat(generalFields().stream(), getFields().stream());
    }

    /**
     * Collectors.toMap throws IllegalStateException when two inners share a jsonName; subMap
     * behaves the same for subs.
     */
    default Map<String, InnerMeta> innerMap() {
        return getInners().stream().collect(Collectors.toMap(InnerMeta::jsonName, Function.identity()));
    }

    default Map<String, SubMeta> subMap() {
        return getSubs().stream().collect(Collectors.toMap(SubMeta::jsonName, Function.identity()));
    }

    ObjectType type();

    /**
     * Anonymous shared meta with no fields and no keys; any attempt to build from it throws.
     */
    ObjectMeta<?> EMPTY = new ObjectMeta<Obj>() {

        @Override
        public FieldMeta[] fields() {
            return new FieldMeta[0];
        }

        @Override
        public List<FieldMeta> keyFields() {
            return Collections.emptyList();
        }

        @Override
        public ObjectType type() {
            return ObjectType.ValueObject;
        }

        @Override
        public ObjectBuilder<Obj, ?> builder() {
            throw new IllegalStateException("Cannot build empty object");
        }
    };

    static ObjectMeta<?> empty() {
        return EMPTY;
    }

    /**
     * Identity check, so only EMPTY itself counts as empty, not some other meta that also has no
     * fields.
     */
    default boolean isEmpty() {
        return this == empty();
    }

    /**
     * Counts declared fields only, so general fields such as id are left out: 3 fields gives true,
     * 4 gives false.
     */
    default boolean isSimple() {
        return fields().length <= 3;
    }

    /**
     * Value-object metas keep an empty key-field list; their single key comes from keyField()
     * through HasKey.
     */
    interface ValueObject<T extends Obj> extends ObjectMeta<T>, HasKey<FieldMeta> {
        @Override
        default ObjectType type() {
            return ObjectType.ValueObject;
        }

        @Override
        default List<FieldMeta> keyFields() {
            return Collections.emptyList();
        }


        FieldMeta keyField();

        @Override
        default FieldMeta getKey() {
            return keyField();
        }

        interface Plain<T extends Obj> extends ValueObject<T> {

        }

        /**
         * Raw meta whose key is the object itself. getFields() is emptied but fields() is not, so
         * isSimple and other fields()-based checks still see the array.
         */
        interface Self extends ValueObject {
            @Override
            default List<FieldMeta> getFields() {
                return Collections.emptyList();
            }

            @Override
            default FieldMeta keyField() {
                return FieldMeta.objSelf();
            }
        }
    }

    /**
     * Inner metas report ObjectType.ValueObject, so type-based code treats them like value
     * objects, including the throwing default branch of refResolvingFields.
     */
    interface Inner<T extends Obj> extends ObjectMeta<T> {
        @Override
        default ObjectType type() {
            return ObjectType.ValueObject;
        }

        @Override
        default List<FieldMeta> keyFields() {
            return Collections.emptyList();
        }
    }

    interface Entity<T extends Obj> extends ObjectMeta<T> {
        @Override
        default ObjectType type() {
            return ObjectType.Entity;
        }

        /**
         * Entities always carry both id and guid as general fields.
         */
        @Override
        default List<FieldMeta> generalFields() {
            return ImmutableList.of(FieldMeta.id(), FieldMeta.guid());
        }

        @Override
        default List<FieldMeta> keyFields() {
            return Collections.emptyList();
        }

        interface Plain<T extends Obj> extends Entity<T> {

        }
    }

    /**
     * keyFields() is left for implementations to supply, and keyField() takes its first element;
     * an empty list makes iterator().next() throw NoSuchElementException.
     */
    interface NamedEntity<T extends Obj> extends ObjectMeta<T>, HasKey<FieldMeta> {

        @Override
        default ObjectType type() {
            return ObjectType.NamedEntity;
        }

        @Override
        default List<FieldMeta> generalFields() {
            return ImmutableList.of(FieldMeta.id(), keyField());
        }

        default FieldMeta keyField() {
            return keyFields().iterator().next();
        }

        @Override
        default FieldMeta getKey() {
            return keyField();
        }
    }

    /**
     * Drops the last four characters of the simple class name, so "OrderMeta" becomes "Order". A
     * shorter simple name, such as the empty name of the anonymous EMPTY, makes substring throw
     * StringIndexOutOfBoundsException.
     */
    default String getName() {
        String simpleName = getClass().getSimpleName();
        return simpleName.substring(0, simpleName.length() - 4);
    }

    /**
     * Builds id, then guid only for Entity metas (checked with instanceof, not type()), then the
     * declared fields. The extra capacity of 2 covers id and guid; unlike allFieldsStream, no key
     * field is added.
     */
    default List<FieldMeta> allFields() {
        List<FieldMeta> fields = getFields();
        List<FieldMeta> list = Lists.newArrayListWithExpectedSize(fields.size() + 2);
        list.add(FieldMeta.id());
        if (this instanceof ObjectMeta.Entity) {
            list.add(FieldMeta.guid());
        }
        list.addAll(fields);
        return list;
    }

    /**
     * With special ref fields, a ref is resolved by id plus guid for entities or by id plus the
     * key field for named entities, and any other type throws; without them, all fields are used.
     */
    default List<FieldMeta> refResolvingFields() {
        if (useSpecialRefFields()) {
            List<FieldMeta> list = Lists.newArrayList();
            switch (type()) {
                case Entity:
                    list.add(FieldMeta.id());
                    list.add(FieldMeta.guid());
                    break;
                case NamedEntity:
                    // The cast relies on a NamedEntity type() coming from a NamedEntity
                    // implementation.
                    FieldMeta meta = ((ObjectMeta.NamedEntity) this).keyField();
                    list.add(FieldMeta.id());
                    list.add(meta);
                    break;
                default:
                    throw new IllegalStateException("Wrong ref object type of " + getName());
            }
            return list;
        } else {
            return allFields();
        }
    }

    /**
     * Defaults to useSimpleRef(), so both are false unless overridden.
     */
    default boolean useSpecialRefFields() {
        return useSimpleRef();
    }

    /**
     * General fields are searched first, so a general field wins over a declared field with the
     * same name.
     */
    default Optional<FieldMeta> findFieldByName(String name) {
        return allFieldsStream().filter((meta) -> meta.name().equals(name)).findFirst();
    }
}
