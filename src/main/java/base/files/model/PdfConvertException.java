/*
 * Checked exception for failures when converting a file to PDF.
 */
package base.files.model;

public class PdfConvertException extends Exception {

  public PdfConvertException(Throwable cause) {
    super(cause);
  }

  public PdfConvertException(String message) {
    super(message);
  }
}
