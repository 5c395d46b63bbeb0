/*
 * Objects nested inside others; unlike entities, any two inner objects count as diffable, whatever
 * their fields.
 */
package common.base.model;

public interface InnerObject<M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta> extends Obj<M, F, I, SubMeta> {
  default boolean canDiff(Obj other) {
    return other instanceof InnerObject;
  }

  interface Plain<M extends ObjectMeta<?>, F extends FieldMeta> extends InnerObject<M, F, InnerMeta> {

  }
}
