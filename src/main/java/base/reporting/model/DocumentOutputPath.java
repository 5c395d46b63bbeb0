/*
 * One row of document_output_paths: its id, the document type it applies to and the stored output
 * path.
 */
package base.reporting.model;

import common.base.HasId;

public class DocumentOutputPath implements HasId {

  public final int id;
  public final PrintDocumentType type;
  public final String path;

  public DocumentOutputPath(int id, PrintDocumentType type, String path) {
    this.id = id;
    this.type = type;
    this.path = path;
  }

  @Override
  public int getId() {
    return id;
  }

}
