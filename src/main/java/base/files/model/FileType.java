/*
 * Broad kinds of attachment, assigned from the extension by AttachedFile.TYPES.
 */
package base.files.model;

public enum FileType {
  Image,
  Pdf,
  WordDoc,
  ExcelDoc,
  Archive
}
