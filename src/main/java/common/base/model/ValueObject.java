/*
 * Base for value objects that carry an int id and expose a typed key.
 */
package common.base.model;

public abstract class ValueObject<K, M extends ObjectMeta<?>, F extends FieldMeta> implements
        IdObj<M, F, InnerMeta, SubMeta>, Matching<ValueObject> {

    private final int id;

    public ValueObject(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public abstract Key<K> getKey();

    /**
     * Diffable only against another value object with an equal key, whereas matches compares ids
     * alone.
     */
    @Override
    public boolean canDiff(Obj obj) {
        return obj instanceof ValueObject && ((ValueObject) obj).getKey().equals(getKey());
    }

    @Override
    public boolean matches(ValueObject object) {
        return getId() == object.getId();
    }
}
