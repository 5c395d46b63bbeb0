/*
 * Adds int-id behaviour to Obj: an id of 0 marks an object as new, and withId makes a copy through
 * with().
 */
package common.base.model;

import common.base.HasId;

public interface IdObj<M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta, S extends SubMeta> extends Obj<M, F, I, S>, HasId {
  default <T extends IdObj<M, F, I, S>> T withId(int id) {
    // An unchanged id returns this without copying.
    if (id == getId())
      return (T) this;
    return (T) with(FieldMeta.id(), id);
  }

  default boolean equalsAsRef(Obj obj) {
    return obj instanceof IdObj && getId() == ((IdObj) obj).getId();
  }

  default boolean isNew() {
    return getId() == 0;
  }

  default boolean isPersisted() {
    return !isNew();
  }
}
