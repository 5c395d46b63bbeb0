/*
 * Identifies where files are attached by object id and attach context. The label is for display
 * only: equals and hashCode use just the object id and the context id.
 */
package base.files.model;

import base.files.AttachContext;

import com.google.common.base.Objects;

import common.base.EqChain;

public class FileContext {

  public final int objectId;
  public final AttachContext context;
  public final String label;

  /**
   * Shared placeholder context with object id 0 and AttachContext.None.
   */
  public static FileContext NONE = new FileContext(0, AttachContext.None);

  public FileContext(int objectId, AttachContext context, String label) {
    this.objectId = objectId;
    this.context = context;
    this.label = label;
  }

  /**
   * Takes the label from the attach context.
   */
  public FileContext(int objectId, AttachContext context) {
    this.objectId = objectId;
    this.context = context;
    this.label = context.label;
  }

  @Override public String toString() {
    return label;
  }

  @Override public int hashCode() {
    return Objects.hashCode(objectId, context.id);
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof FileContext)) {
      return false;
    }

    FileContext that = (FileContext) o;

    return EqChain.start()
        .eq(objectId, that.objectId)
        .eq(context.id, that.context.id)
        .result();
  }
}
