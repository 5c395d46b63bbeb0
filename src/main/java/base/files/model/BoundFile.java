/*
 * Pairs an attached file with the context it is bound to.
 */
package base.files.model;

public class BoundFile {

  public final AttachedFile attachedFile;
  public final FileContext boundingContext;

  public BoundFile(AttachedFile attachedFile, FileContext boundingContext) {
    this.attachedFile = attachedFile;
    this.boundingContext = boundingContext;
  }
}
