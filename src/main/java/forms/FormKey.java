/*
 * Identifies an open form by mode, object name, id, selecting flag and instance number, and equals
 * and hashCode use exactly these five, so the key can be used in hash maps. custom comes from
 * SchemaUtils and is left out of equality.
 */
package forms;

import com.google.common.base.Objects;

import schema.SchemaUtils;

public class FormKey {
  public final FormMode mode;
  public final String object;
  private final boolean custom;
  public final Integer id;
  public final boolean selecting;
  public final int instance;

  public FormKey(FormMode mode, String object, Integer id, boolean selecting, int instance) {
    this.mode = mode;
    this.object = object;
    this.id = id;
    this.selecting = selecting;
    this.instance = instance;
    custom = SchemaUtils.isCustom(object);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FormKey)) {
      return false;
    }
    FormKey other = (FormKey) obj;
    // Ids are equal when both are null or both hold the same int value; comparing intValue avoids
    // the identity comparison of Integer objects.
    return mode == other.mode && Objects.equal(object, other.object)
        && selecting == other.selecting && instance == other.instance
        && (id == null && other.id == null
            || id instanceof Integer && other.id instanceof Integer
            && id.intValue() == other.id.intValue());
  }

  @Override
  public int hashCode() {
    // XOR of the parts; selecting flips bit 0x400, and the id is mixed in only when present,
    // matching equals.
    int result = mode.name().hashCode() ^ object.hashCode()
        ^ (selecting ? 0x400 : 0) ^ instance;
    return id == null ? result : result ^ id.intValue();
  }

  /**
   * Same key with the instance number raised by one, for example #0 to #1, so another copy of the
   * same form gets a distinct key.
   */
  public FormKey nextInstance() {
    return new FormKey(mode, object, id, selecting, instance + 1);
  }

  public FormKey flat() {
    return new FormKey(mode, object, null, false, 0);
  }

  /**
   * FORM keys with a positive id, and CATALOG keys not opened for selecting, allow a single
   * instance; a FORM with id 0 or a selecting CATALOG may open several times.
   */
  public boolean oneInstanceOnly() {
    return mode == FormMode.FORM && id != null && id.intValue() > 0
        || mode == FormMode.CATALOG && !selecting;
  }

  @Override
  public String toString() {
    // Example output: FORM:x:12:selecting#2; id, selecting and instance appear only when set or
    // nonzero.
    StringBuilder sb = new StringBuilder();
    sb.append(mode.name());
    sb.append(":");
    sb.append(object);
    if (id != null) {
      sb.append(":");
      sb.append(id);
    }
    if (selecting) {
      sb.append(":selecting");
    }
    if (instance > 0) {
      sb.append("#");
      sb.append(instance);
    }
    return sb.toString();
  }

  public boolean isCustom() {
    return custom;
  }
}
