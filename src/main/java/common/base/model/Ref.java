/*
 * Points at an object through its local id, guid and display label without holding the object
 * itself. It takes part in IdObj but cannot be diffed or read by field.
 */
package common.base.model;

import common.base.Guid;

public final class Ref<M extends ObjectMeta<?>> implements IdObj {
    private final ObjectMeta<?> meta;
    private final int localId;
    private final Guid guid;
    private final String label;

    /**
     * Placeholder with id 0, the empty guid and an empty label.
     */
    public static <M extends ObjectMeta<?>> Ref<M> undefined(M meta) {
        return new Ref<>(0, Guid.empty(), "", meta);
    }

    public Ref(int localId, Guid guid, String label, M meta) {
        this.localId = localId;
        this.guid = guid;
        this.label = label;
        this.meta = meta;
    }

    @Override
    public int getId() {
        return localId;
    }

    public Guid guid() {
        return guid;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public ObjectMeta<?> meta() {
        return meta;
    }

    @Override
    public Object getValue(FieldMeta meta) {
        throw new IllegalStateException("Shouldn't be called");
    }

    @Override
    public boolean canDiff(Obj obj) {
        return false;
    }

    /**
     * Compares localId only, so refs with the same id but a different guid, label or meta are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Ref)) return false;
        Ref<?> ref = (Ref<?>) o;
        return localId == ref.localId;
    }
}
