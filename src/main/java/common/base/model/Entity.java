/*
 * Base for identified model objects that carry an int id and a Guid. Diffing and equality are tied
 * together. Two entities can be diffed only when their guids are equal, and diff runs
 * Obj.diffLists on single-element lists. equals requires the same class, the same id and a diff
 * reporting Eq. The nested subclasses fix some type parameters to the base meta types.
 */
package common.base.model;

import common.base.Guid;
import common.base.HasGuid;

import java.util.Collections;
import java.util.List;

public abstract class Entity<M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta, S extends SubMeta> implements IdObj<M, F, I, S>, HasGuid, Matching<Entity> {

  private final int id;
  private final Guid guid;

  public Entity(int id, Guid guid) {
    this.id = id;
    this.guid = guid;
  }

  public int getId() {
    return id;
  }

  public Guid getGuid() {
    return guid;
  }

  /**
   * Returns a copy built by with() that carries a freshly generated guid; the cast to E is
   * unchecked.
   */
  public <E extends Entity> E withGenGuid() {
    return (E) with(FieldMeta.guid(), Guid.gen());
  }

  /**
   * An empty guid never matches, not even another empty guid.
   */
  public boolean matches(Entity other) {
    return guid.nonEmpty() && guid.equals(other.guid);
  }

  public Entity<M, FieldMeta, InnerMeta, SubMeta> downcast() {
    return (Entity<M, FieldMeta, InnerMeta, SubMeta>) this;
  }

  public static abstract class Basic<M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta> extends Entity<M, F, I, SubMeta> {
    public Basic(int id, Guid guid) {
      super(id, guid);
    }
  }

  public static abstract class Plain<M extends ObjectMeta<?>, F extends FieldMeta> extends Basic<M, F, InnerMeta>  {
    public Plain(int id, Guid guid) {
      super(id, guid);
    }
  }

  public static abstract class View<M extends ObjectMeta<?>, F extends FieldMeta> extends Basic<M, F, InnerMeta>  {
    public View(int id, Guid guid) {
      super(id, guid);
    }

    /**
     * View equality compares only guid and id, not field values, unlike Entity.equals.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof View)) {
        return false;
      }
      View other = (View) obj;
      return this.getGuid().equals(other.getGuid()) && this.getId() == other.getId();
    }

    @Override
    public int hashCode() {
      return getId() + 37 * getGuid().hashCode();
    }

    /**
     * Placeholder view with id 0 and an empty guid, whose getValue and meta both return null.
     */
    public static <T extends View<M, ? extends FieldMeta>, M extends ObjectMeta<?>> T none() {
      return (T) new Entity.View<M, FieldMeta>(0, Guid.empty()) {
        @Override
        public Object getValue(FieldMeta fld) {
          return null;
        }

        @Override
        public M meta() {
          return null;
        }
      };
    }
  }

  public boolean canDiff(Obj other) {
    return other instanceof Entity && ((Entity) other).getGuid().equals(getGuid());
  }

  public Rec diff(Entity<M, F, I, S> other) {
    return diff(this, other);
  }

  /**
   * An empty diff list means the two are equal; otherwise the first rec describes the change.
   * Entities with different guids give Uncomparable.
   */
  public static <M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta, S extends SubMeta> Rec diff(Entity<M, F, I, S> this_, Entity<M, F, I, S> other) {
    if (this_.canDiff(other)) {
      List<Rec> recs = Obj.diffLists(Collections.singletonList(this_), Collections.singletonList(other));
      return recs.isEmpty() ? new Rec.Equal() : recs.get(0);
    } else {
      return new Rec.Uncomparable();
    }
  }

  /**
   * Consistent with equals, since equal entities share their id and, through canDiff, their guid.
   */
  @Override
  public int hashCode() {
    return getId() + 37 * getGuid().hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other == null)
      return false;

    if (other == this)
      return true;

    // compare type
    if (!other.getClass().isAssignableFrom(getClass())
      || !(getClass().isAssignableFrom(other.getClass())))
      return false;

    Entity<M, ?, ?, ?> th = this;
    Entity that = (Entity) other;

    // compare id
    if (getId() != that.getId())
      return false;

    // canDiff is checked first, so diff only runs on entities that share a guid.
    return th.canDiff(that) && th.diff(that).op() == Rec.Op.Eq;
  }

}
