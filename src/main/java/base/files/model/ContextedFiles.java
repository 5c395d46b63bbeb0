/*
 * Groups a context with the files attached under it.
 */
package base.files.model;

import java.util.List;

public class ContextedFiles {

  public final FileContext context;
  public final List<AttachedFile> files;

  public ContextedFiles(FileContext context, List<AttachedFile> files) {
    this.context = context;
    this.files = files;
  }
}
