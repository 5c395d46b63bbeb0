/*
 * Holds an object model driven by metadata, in which each object exposes its field values through
 * its meta, plus static helpers that compare objects and build change records. Diffing starts at
 * diffLists, which pairs objects with canDiff and passes each pair to diffChanged. That method
 * compares plain fields through getChangedFields and isValuesEqual, then recurses into inner
 * objects via diffInners and into sub lists via diffSubs, which calls diffLists again. Copying
 * goes the other way: toBuilder loads an object's state into its meta's builder, and with and
 * withSub rebuild a changed copy from it.
 */
package common.base.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.Guid;
import common.base.HasGuid;
import common.base.HasId;
import common.base.HasUndefined;
import common.base.Money;
import common.date.OptDate;
import common.date.OptDateTime;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Obj<M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta, S extends SubMeta> {

    static ObjRef ref(Guid guid, int id, ObjectMeta<?> meta) {
        return new ObjRef(guid, id, meta);
    }

    static ObjRef ref(FieldMeta keyField, String keyValue, int id, ObjectMeta<?> meta) {
        return new ObjRef(keyField, keyValue, id, meta);
    }

    /**
     * Returns the first object, in iteration order, whose value for every key field equals the
     * key's value under equals. Example: with key fields [code] and key code "A", objects with
     * codes "B", "A", "A" yield the second object.
     */
    static Optional<IdObj> findByKey(IdObj key, Iterable<IdObj> objs, List<FieldMeta> keyFields) {
        // Without this check every object would match, since valueMatched starts true and the
        // inner loop would never run.
        if (keyFields.isEmpty()) {
            return Optional.empty();
        }
        for (IdObj obj : objs) {
            boolean valueMatched = true;
            for (FieldMeta keyField : keyFields) {
                valueMatched = obj.getValue(keyField).equals(key.getValue(keyField));
                if (!valueMatched) {
                    break;
                }
            }
            if (valueMatched) {
                return Optional.of(obj);
            }
        }
        return Optional.empty();
    }

    M meta();

    Object getValue(F field);

    /**
     * Finds the meta field whose name equals the sub's name and returns its value as a list; if
     * there is no such field, throwNotImplemented throws IllegalStateException.
     */
    default List<? extends Obj> getValues(S sub) {
        return (List<? extends Obj>) meta().findFieldByName(sub.name()).map(field -> (List<? extends Obj>) getValue((F) field)).orElseGet(() -> throwNotImplemented(sub));
    }

    /**
     * Uses the same lookup by name as getValues, but a missing field yields the shared empty
     * reference instead of an exception.
     */
    default Obj getInner(I inner) {
        return (Obj) meta().findFieldByName(inner.name()).map(field -> (Obj) getValue((F) field)).orElseGet(ObjRef::emptyRef);
    }

    /**
     * Any value that is not an Integer, including null, reads as 0.
     */
    default int getInt(FieldMeta field) {
        Object value = getValue((F) field);
        return (value instanceof Integer) ? (int) value : 0;
    }

    /**
     * Lists, in meta field order, each field whose values differ between the two objects. Both
     * values are validated first, so a null or wrongly typed value on either side throws
     * IllegalStateException instead of counting as a change.
     */
    default List<FieldMeta> getChangedFields(Obj another) {
        List<FieldMeta> set = Lists.newArrayList();
        for (FieldMeta field : meta().getFields()) {
            Object one = getValue((F) field);
            Object two = another.getValue(field);
            checkIfValidValue(one, field);
            checkIfValidValue(two, field);
            if (!isValuesEqual(one, two, (F) field)) {
                set.add(field);
            }
        }
        return set;
    }

    /**
     * Tells whether another object stands for the same entity, so that diffLists compares the two
     * instead of reporting one add and one remove.
     */
    boolean canDiff(Obj another);

    /**
     * Compares two values by the field's declared type, and a value of the wrong type makes them
     * unequal instead of throwing. Example: for an Int field, 5 and 5 are equal, but 5 and 5L are
     * not, because the Long fails the Integer check.
     */
    default boolean isValuesEqual(Object one, Object two, F field) {
        switch (field.type()) {
            case String:
            case Text:
                return (one instanceof String && two instanceof String) && one.equals(two);
            case Enum:
                return (one instanceof Enum && two instanceof Enum) && one.equals(two);
            case Int:
            case Byte:
            case Short:
                return (one instanceof Integer && two instanceof Integer) && (int) one == (int) two;
            case Long:
                return (one instanceof Long && two instanceof Long) && (long) one == (long) two;
            case Guid:
                return (one instanceof Guid) && one.equals(two);
            case Money:
                return one instanceof Money && one.equals(two);
            case Date:
                return (one instanceof OptDate) && one.equals(two);
            case DateTime:
                return (one instanceof OptDateTime) && one.equals(two);
            case Boolean:
                return (one instanceof Boolean) && one.equals(two);
            case Ref:
                return (one instanceof IdObj && two instanceof IdObj) && ((IdObj) one).equalsAsRef((IdObj) two);
            case EnumSet:
                // Sets are equal when their symmetric difference is empty, so neither order nor
                // the set implementation matters.
                return (one instanceof Set && two instanceof Set) && Sets.symmetricDifference((Set<?>) one, (Set<?>) two).size() == 0;
            default:
                return false;
        }
    }

    /**
     * Decides whether a value is its type's empty default, which toBuilder leaves out. Null is
     * never a default, Enum fields never have one, and Guid fields fall to the default branch.
     * Example: 0 in an Int field and false in a Boolean field are defaults.
     */
    static boolean isDefaultValue(Object value, FieldMeta field) {
        if (value == null) {
            return false;
        }
        switch (field.type()) {
            case String:
            case Text:
                return value instanceof String && ((String) value).isEmpty();
            case Enum:
                return false;
            case Int:
            case Byte:
            case Short:
                return value instanceof Integer && ((int) value) == 0;
            case Long:
                return value instanceof Long && ((long) value) == 0;
            case Money:
                return value instanceof Money && ((Money) value).isZero();
            case Date:
                return value instanceof OptDate && !((OptDate) value).isPresent();
            case DateTime:
                return value instanceof OptDateTime && !((OptDateTime) value).isPresent();
            case Boolean:
                return value instanceof Boolean && !((Boolean) value);
            case Ref:
                return value instanceof HasUndefined && ((HasUndefined) value).isUndefined();
            case EnumSet:
                return value instanceof Set && ((Set<?>) value).isEmpty();
            default:
                return false;
        }
    }

    /**
     * Requires a non-null value of the Java type the field type expects. Byte and Short fields
     * also accept Integer, Guid values must also be nonEmpty, and Ref fields accept any Obj.
     */
    static boolean isValidValue(Object value, FieldMeta field) {
        if (value == null) {
            return false;
        }
        switch (field.type()) {
            case String:
            case Text:
                return value instanceof String;
            case Enum:
                return value instanceof Enum;
            case Int:
                return value instanceof Integer;
            case Byte:
                return value instanceof Integer || value instanceof Byte;
            case Short:
                return value instanceof Integer || value instanceof Short;
            case Long:
                return value instanceof Long;
            case Guid:
                return value instanceof Guid && ((Guid) value).nonEmpty();
            case Money:
                return value instanceof Money;
            case Date:
                return value instanceof OptDate;
            case DateTime:
                return value instanceof OptDateTime;
            case Boolean:
                return value instanceof Boolean;
            case Ref:
                return value instanceof Obj;
            case EnumSet:
                return value instanceof Set;
            default:
                return false;
        }
    }

    /**
     * Throws IllegalStateException naming the value, field, type and meta class whenever
     * isValidValue rejects the value.
     */
    default void checkIfValidValue(Object value, FieldMeta field) {
        if (!isValidValue(value, field)) {
            throw new IllegalStateException("Invalid value '" + value + "' for field " + field + " of type " + field.type()
                    + " in " + meta().getClass().getSimpleName());
        }
    }

    /**
     * Pairs each left object with the first right object it canDiff with and keeps only Update
     * records, so Equal pairs are dropped. A left object with no partner becomes Add, and a right
     * object that no left object canDiff with becomes Remove. Example: left [A1, B] and right [A0,
     * C], where A1 canDiff A0 and a field differs, give [Update(A1), Add(B), Remove(C)].
     */
    static List<Rec> diffLists(List<? extends Obj> left, List<? extends Obj> right) {
        List<Rec> list = Lists.newArrayList();

        for (Obj obj : left) {
            boolean added = false;

            for (Obj obj1 : right) {
                if (obj.canDiff(obj1)) {
                    added = true;
                    Rec rec = diffChanged(obj, obj1);
                    if (rec.op() == Rec.Op.Update) {
                        list.add(rec);
                    }
                    break;
                }
            }

            if (!added) {
                list.add(new Rec.Add(obj));
            }
        }

        // This pass only finds unmatched right objects; it calls canDiff on the left object so
        // that matching agrees with the first pass.
        for (Obj obj : right) {
            boolean added = false;

            for (Obj obj1 : left) {
                if (obj1.canDiff(obj)) {
                    added = true;
                    break;
                }
            }

            if (!added) {
                list.add(new Rec.Remove(obj));
            }
        }

        return list;
    }

    /**
     * Any changed field, inner or sub makes an Update carrying the left object; otherwise the
     * result is Equal.
     */
    static Rec diffChanged(Obj<?, FieldMeta, InnerMeta, SubMeta> left, Obj<?, FieldMeta, InnerMeta, SubMeta> right) {
        List<FieldMeta> changedFields = left.getChangedFields(right);
        Map<InnerMeta, Rec> changedInner = diffInners(left, right);
        Multimap<SubMeta, Rec> subs = diffSubs(left, right);
        Rec rec;
        if (changedFields.isEmpty() && changedInner.isEmpty() && subs.isEmpty()) {
            rec = new Rec.Equal();
        } else {
            rec = new Rec.Update(left, changedFields, changedInner, subs);
        }
        return rec;
    }

    /**
     * Inners are taken from the left meta only, each one is diffed recursively, and only those
     * that changed are kept.
     */
    static Map<InnerMeta, Rec> diffInners(Obj<?, FieldMeta, InnerMeta, SubMeta> left, Obj<?, FieldMeta, InnerMeta, SubMeta> right) {
        Map<InnerMeta, Rec> map = Maps.newHashMap();
        for (InnerMeta innerMeta : left.meta().getInners()) {
            Rec rec = diffChanged(left.getInner(innerMeta), right.getInner(innerMeta));
            if (rec.op() == Rec.Op.Update) {
                map.put(innerMeta, rec);
            }
        }
        return map;
    }

    /**
     * Each sub list of the left meta goes through diffLists, and all of its records are stored
     * under that sub in list order.
     */
    static Multimap<SubMeta, Rec> diffSubs(Obj<?, FieldMeta, ?, SubMeta> left, Obj<?, FieldMeta, ?, SubMeta> right) {
        Multimap<SubMeta, Rec> subs = ArrayListMultimap.create();
        for (SubMeta sub : left.meta().getSubs()) {
            List<Rec> list = diffLists(left.getValues(sub), right.getValues(sub));
            subs.putAll(sub, list);
        }
        return subs;
    }

    /**
     * Always throws; the Object return type lets getValue implementations write return
     * throwNotImplemented(field).
     */
    default Object throwNotImplemented(FieldMeta fieldMeta) throws IllegalStateException {
        throw new IllegalStateException("Not implemented for " + fieldMeta + " in " + this.getClass().getSimpleName());
    }

    /**
     * The generic return type lets these overloads appear in expressions of any type, such as the
     * orElseGet in getValues.
     */
    default <T> T throwNotImplemented(InnerMeta innerMeta) throws IllegalStateException {
        throw new IllegalStateException("Not implemented for inner " + innerMeta + " in " + this.getClass().getSimpleName());
    }

    default <T> T throwNotImplemented(SubMeta subMeta) throws IllegalStateException {
        throw new IllegalStateException("Not implemented for sub " + subMeta + " in " + this.getClass().getSimpleName());
    }

    /**
     * This is an unchecked cast, so a type mismatch shows up as ClassCastException where the
     * caller uses the result.
     */
    default <T> T getValueUpcast(FieldMeta field) {
        return (T) getValue((F) field);
    }

    default String getString(FieldMeta field) {
        Object value = getValue((F) field);
        return value == null ? "" : value.toString();
    }

    /**
     * Returns a copy built through toBuilder with one field set; addField replaces any earlier
     * value, and ref fields go to the builder's ref objects.
     */
    default <T extends Obj<M, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> T with(FieldMeta fieldMeta, Object value) {
        return (T) toBuilder().addField(fieldMeta, value).build();
    }

    /**
     * Picks the first sub meta whose object meta is the same instance as the sub's meta, then
     * syncSub either replaces a matching sub object or appends it. If no sub meta is found it
     * throws IllegalArgumentException.
     */
    default <T extends Obj<M, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> T withSub(Obj sub) {
        SubMeta sm = Stream.of(meta().subs()).filter(m -> m.meta() == sub.meta()).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("SubMeta was not found for " + sub.meta().getName() + " in " + meta().getName()));
        return (T) toBuilder().syncSub(sm, sub).build();
    }

    /**
     * Fills a fresh builder from the meta, adding id and guid first for HasId and HasGuid objects.
     * Fields whose value isDefaultValue are skipped and get no builder entry, while null values
     * are not defaults and are added.
     */
    default <T extends Obj<M, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> ObjectBuilder<T, M> toBuilder() {
        ObjectBuilder builder = meta().builder();
        if (this instanceof HasId) {
            builder.addField(FieldMeta.id(), ((HasId) this).getId());
        }
        if (this instanceof HasGuid) {
            builder.addField(FieldMeta.guid(), ((HasGuid) this).getGuid());
        }
        for (FieldMeta field : meta().fields()) {
            Object value = getValue((F) field);
            if (isDefaultValue(value, field)) {
                continue;
            }
            builder.addField(field, value);
        }
        for (InnerMeta inner : meta().getInners()) {
            builder.addInner(inner, getInner((I) inner));
        }
        for (SubMeta sub : meta().getSubs()) {
            for (Obj obj : getValues((S) sub)) {
                builder.addSub(sub, obj);
            }
        }
        return builder;
    }

    /**
     * Flattens the key field values into one list in key field order, and a Ref key contributes
     * the referenced object's key values recursively. Only String, Enum and Ref keys are handled;
     * any other type, Text included, throws IllegalArgumentException.
     */
    default List<Object> getKeyValues() {
        List<Object> list = Lists.newArrayList();
        for (FieldMeta field : meta().keyFields()) {
            switch (field.type()) {
                case String:
                    list.add(getString(field));
                    break;
                case Enum:
                    list.add((Enum) getValueUpcast(field));
                    break;
                case Ref:
                    list.addAll(((Obj) getValueUpcast(field)).getKeyValues());
                    break;
                default:
                    throw new IllegalArgumentException("Not supported type " + field.type() + " for getting key value");
            }
        }
        return list;
    }
}
