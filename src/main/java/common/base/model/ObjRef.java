/*
 * Implements a lightweight IdObj that points to an object by local id plus either a guid or one
 * key field value, and getValue answers for those fields only. Its canDiff always returns false,
 * so diffLists reports such a reference on the left as Add. The shared EMPTY_REF stands for no
 * reference and throws when its meta or values are read.
 */
package common.base.model;

import common.base.Guid;

public class ObjRef implements IdObj {

    /**
     * Has an empty guid, id 0 and a null meta; getInner returns it when no field matches an inner.
     */
    public static final ObjRef EMPTY_REF = new ObjRef(Guid.empty(), 0, null) {
        @Override
        public Object getValue(FieldMeta field) {
            throw new IllegalStateException("getValue() is prohibited in empty Obj");
        }

        @Override
        public ObjectMeta meta() {
            throw new IllegalStateException("meta() is prohibited in empty Obj");
        }

        @Override
        public boolean canDiff(Obj another) {
            return false;
        }
    };

    private final int localId;
    private final Guid guid;
    private final FieldMeta keyField;
    private final String keyValue;
    private final ObjectMeta<?> meta;

    public ObjRef(Guid guid, int localId, ObjectMeta<?> meta) {
        this.localId = localId;
        this.guid = guid;
        this.keyField = null;
        this.keyValue = null;
        this.meta = meta;
    }

    public ObjRef(FieldMeta keyField, String keyValue, int localId, ObjectMeta<?> meta) {
        this.keyField = keyField;
        this.keyValue = keyValue;
        // The guid stays non-null here, which hashCode and equals rely on.
        this.guid = Guid.empty();
        this.localId = localId;
        this.meta = meta;
    }

    public static ObjRef emptyRef() {
        return EMPTY_REF;
    }

    @Override
    public int getId() {
        return localId;
    }

    @Override
    public Object getValue(FieldMeta field) {
        // Fields are matched by identity, so callers must pass the instances from FieldMeta.id(),
        // FieldMeta.guid() or the stored key field; any other field throws IllegalStateException.
        if (field == FieldMeta.id()) {
            return localId;
        } else if (field == FieldMeta.guid()) {
            return guid;
        } else if (field == keyField) {
            return keyValue;
        }
        return throwNotImplemented(field);
    }

    @Override
    public ObjectMeta<?> meta() {
        return meta;
    }

    @Override
    public boolean canDiff(Obj another) {
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only id and guid; equals checks these and more, so equal references always share a
        // hash.
        return localId + 37 * guid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ObjRef)) {
            return false;
        }
        ObjRef ref = (ObjRef) obj;
        // Meta and key field are compared by identity, and the key value is compared so that null
        // is handled.
        return meta == ref.meta
                && localId == ref.localId
                && guid.equals(ref.guid)
                && keyField == ref.keyField
                && ((keyValue == null && ref.keyValue == null) || (keyValue != null && keyValue.equals(ref.keyValue)));
    }
}
