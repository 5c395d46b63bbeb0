/*
 * Gathers the state of an object being built: plain field values, inner objects, referenced
 * objects for ref fields and ordered lists of sub objects, with typed getters that convert the
 * stored raw values. Subclasses, or of with a build function, turn this state into the final
 * object, and Obj.toBuilder fills a builder from an existing object. Ref fields are kept apart
 * from plain fields, so get, contains and the typed getters never see them.
 */
package common.base.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.Guid;
import common.base.HasId;
import common.base.Money;
import common.base.util.CollectionUtils;
import common.base.util.EnumId;
import common.date.OptDate;
import common.date.OptDateTime;
import common.date.OptTime;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class ObjectBuilder<T, M extends ObjectMeta> {

    /**
     * The returned builder's build simply passes the builder itself to buildFunc.
     */
    public static <T, M extends ObjectMeta> ObjectBuilder<T, M> of(M meta, Function<ObjectBuilder<T, M>, T> buildFunc) {
        return new ObjectBuilder<T, M>(meta) {
            @Override
            public <R extends T> R build() {
                return (R) buildFunc.apply(this);
            }
        };
    }

    protected final M meta;
    private final Map<FieldMeta, Object> fields = Maps.newHashMap();
    private final Map<InnerMeta, Obj> inners = Maps.newHashMap();
    /**
     * Keyed by ref field and filled by addField in place of fields.
     */
    private final Map<FieldMeta, Obj> refObjects = Maps.newHashMap();
    /**
     * An ArrayListMultimap keeps sub objects in insertion order and allows duplicates.
     */
    private final Multimap<SubMeta, Obj> subs = ArrayListMultimap.create();

    protected ObjectBuilder(M meta) {
        this.meta = meta;
    }

    public abstract <R extends T> R build();

    /**
     * A later value for the same field replaces the earlier one. For ref fields an Optional is
     * unwrapped, and an empty Optional stores nothing, which leaves getRefObject to fall back to
     * an undefined object.
     */
    public ObjectBuilder<T, M> addField(FieldMeta field, Object value) {
        if (field.isRef()) {
            if (value instanceof Optional) {
                ((Optional<Obj>) value).ifPresent(obj -> refObjects.put(field, obj));
            } else {
                refObjects.put(field, (Obj) value);
            }
        } else {
            fields.put(field, value);
        }
        return this;
    }

    public ObjectBuilder<T, M> addInner(InnerMeta inner, Obj value) {
        inners.put(inner, value);
        return this;
    }

    public ObjectBuilder<T, M> addSub(SubMeta sub, Obj obj) {
        subs.put(sub, obj);
        return this;
    }

    /**
     * Removes one occurrence of obj under this sub.
     */
    public ObjectBuilder<T, M> removeSub(SubMeta sub, Obj obj) {
        subs.remove(sub, obj);
        return this;
    }

    /**
     * Maps each stored sub through CollectionUtils.replace, swapping in obj where the ids are
     * equal; every stored sub is cast to IdObj. An obj that is not an IdObj throws
     * IllegalArgumentException.
     */
    public ObjectBuilder<T, M> replaceSub(SubMeta sub, Obj obj) {
        if (obj instanceof IdObj) {
            IdObj idObj = (IdObj) obj;
            subs.replaceValues(sub, CollectionUtils.replace(subs.get(sub), ref -> {
                if (idObj.getId() == ((IdObj) ref).getId()) {
                    return idObj;
                }
                return ref;
            }));
            return this;
        } else {
            throw new IllegalArgumentException("Cannot replace sub without id: " + sub);
        }
    }

    /**
     * Appends obj when no stored sub has its id, and otherwise hands it to replaceSub.
     */
    public ObjectBuilder<T, M> replaceOrAddSub(SubMeta sub, Obj obj) {
        if (obj instanceof IdObj) {
            IdObj idObj = (IdObj) obj;
            boolean present = subs.get(sub).stream().anyMatch(ref -> ((IdObj) ref).getId() == idObj.getId());
            if (present) {
                replaceSub(sub, obj);
            } else {
                subs.put(sub, obj);
            }
            return this;
        } else {
            throw new IllegalArgumentException("Cannot replace sub without id: " + sub);
        }
    }

    /**
     * Requires obj to implement Matching. If no stored sub matches, obj is appended; otherwise
     * each matching sub is replaced in a rebuilt list that keeps its order. Example: [a, b, c]
     * with obj matching b becomes [a, obj, c].
     */
    public ObjectBuilder<T, M> syncSub(SubMeta sub, Obj obj) {
        if (!(obj instanceof Matching)) {
            throw new IllegalArgumentException("Sub object must implement Matching to be synced");
        }
        Matching matching = (Matching) obj;
        Collection objects = subs.get(sub);
        if (objects.isEmpty() || objects.stream().noneMatch(matching::matches)) {
            subs.put(sub, obj);
        } else {
            List<Obj> changed = (List<Obj>) objects.stream().map(m -> matching.matches(m) ? obj : m).collect(Collectors.toList());
            subs.removeAll(sub);
            subs.putAll(sub, changed);
        }
        return this;
    }

    public ObjectBuilder<T, M> addSubs(SubMeta sub, List<? extends Obj> list) {
        subs.putAll(sub, list);
        return this;
    }

    public <S> List<S> getSub(SubMeta sub) {
        return (List<S>) subs.get(sub);
    }

    public boolean contains(FieldMeta field) {
        return fields.containsKey(field);
    }

    /**
     * Only a non-empty String or a non-zero Integer counts; any other type gives false.
     */
    public boolean containsNonEmpty(FieldMeta field) {
        Object value = fields.get(field);
        return (value instanceof String && !((String) value).isEmpty())
                || (value instanceof Integer && (int) value != 0);
    }

    public <V> V get(FieldMeta field) {
        return (V) fields.get(field);
    }

    public <E extends Enum> Optional<E> getEnumOpt(FieldMeta field, Function<EnumId, Optional<E>> enumByIdFunc) {
        return enumByIdFunc.apply(getEnumId(field));
    }

    public <E extends Enum> E getEnumValue(FieldMeta field, E[] all, E defaultValue) {
        return getEnumId(field).get(all, defaultValue);
    }

    /**
     * Turns the stored value into an EnumId. A present Optional is unwrapped, a non-negative
     * Integer gives an id, a non-empty String a name, a HasId its id and an Enum its name.
     * Anything else, such as -1, an empty String or an empty Optional, gives EnumId.empty().
     */
    public EnumId getEnumId(FieldMeta field) {
        Object obj = get(field);
        if (obj instanceof Optional && ((Optional) obj).isPresent()) {
            obj = ((Optional) obj).get();
        }
        if (obj instanceof Integer) {
            int id = (int) obj;
            if (id >= 0) {
                return new EnumId(id);
            }
        } else if (obj instanceof String) {
            String name = (String) obj;
            if (!name.isEmpty()) {
                return new EnumId(name);
            }
        } else if (obj instanceof HasId) {
            return new EnumId(((HasId) obj).getId());
        } else if (obj instanceof Enum) {
            return new EnumId(((Enum) obj).name());
        }
        return EnumId.empty();
    }

    public String getString(FieldMeta field) {
        return Conversions.toString(get(field));
    }

    public int getInt(FieldMeta field) {
        return Conversions.toInt(get(field));
    }

    public boolean getBoolean(FieldMeta field) {
        return Conversions.toBoolean(get(field));
    }

    public byte getByte(FieldMeta field) {
        return Conversions.toByte(get(field));
    }

    public short getShort(FieldMeta field) {
        return Conversions.toShort(get(field));
    }

    public long getLong(FieldMeta field) {
        return Conversions.toLong(get(field));
    }

    public OptDate getDate(FieldMeta field) {
        return OptDate.parseReversed(getString(field));
    }

    /**
     * A stored OptDateTime is returned as it is; any other value goes through getLong and
     * OptDateTime.of.
     */
    public OptDateTime getDateTime(FieldMeta field) {
        Object obj = get(field);
        if (obj instanceof OptDateTime) {
            return (OptDateTime) obj;
        }
        return OptDateTime.of(getLong(field));
    }

    public OptTime getTime(FieldMeta field) {
        return OptTime.parse(getString(field));
    }

    public Money getMoney(FieldMeta field) {
        return Money.parse(getString(field), Money.ZERO);
    }

    public int getId() {
        return getInt(FieldMeta.id());
    }

    /**
     * Returns the stored value only when it is a Guid, and the empty guid otherwise.
     */
    public Guid getGuid() {
        Object guid = get(FieldMeta.guid());
        if (guid instanceof Guid) {
            return (Guid) guid;
        }
        return Guid.empty();
    }

    /**
     * A missing guid yields a new Guid.gen() that is not stored in the builder, so every call
     * without a guid generates again.
     */
    public Guid getOrCreateGuid() {
        Guid guid = getGuid();
        return guid.isEmpty() ? Guid.gen() : guid;
    }

    public <T extends Obj> T getInner(InnerMeta inner) {
        return (T) inners.get(inner);
    }

    /**
     * When the ref field was never set, a simple ref meta yields its undefined object and any
     * other meta its undefined ref, which must exist or IllegalArgumentException is thrown.
     */
    public <T extends Obj> T getRefObject(FieldMeta field) {
        return (T) getRefObjectOpt(field).orElseGet(() -> {
            if (field.refObject().isSimple()) {
                return field.refObject().undefinedObj();
            } else {
                return (T) field.refObject().undefinedRef().orElseThrow(undefinedRefException(field.refObject()));
            }
        });
    }

    private Supplier<IllegalArgumentException> undefinedRefException(ObjectMeta<?> meta) {
        return () -> new IllegalArgumentException("No undefined ref for " + meta.getName());
    }

    public <T extends Obj> Optional<T> getRefObjectOpt(FieldMeta field) {
        if (refObjects.containsKey(field)) {
            return Optional.of((T) refObjects.get(field));
        }
        return Optional.empty();
    }

    /**
     * Expects a list of names; items that are not Strings and names the lookup cannot find are
     * dropped, and the result is an immutable copy. Any value that is not a list gives an empty
     * set.
     */
    public <E extends Enum<E>> Set<E> getEnumSet(FieldMeta field, Function<String, Optional<E>> findEnumByName) {
        Object obj = get(field);
        if (obj instanceof List) {
            Set<E> set = Sets.newHashSet();
            for (Object o : (List<?>) obj) {
                if (o instanceof String) {
                    findEnumByName.apply((String) o).ifPresent(set::add);
                }
            }
            return ImmutableSet.copyOf(set);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Works like getEnumSet, but reads Integer ids instead of names.
     */
    public <E extends Enum<E>> Set<E> getEnumIdSet(FieldMeta field, Function<Integer, Optional<E>> findEnumById) {
        Object obj = get(field);
        if (obj instanceof List) {
            Set<E> set = Sets.newHashSet();
            for (Object o : (List<?>) obj) {
                if (o instanceof Integer) {
                    findEnumById.apply((Integer) o).ifPresent(set::add);
                }
            }
            return ImmutableSet.copyOf(set);
        } else {
            return Collections.emptySet();
        }
    }

}
