/*
 * PDF conversion failure due to LibreOffice not being found; catching PdfConvertException also
 * catches it.
 */
package base.files.model;

public class LibreOfficeNotFoundException extends PdfConvertException {

  public LibreOfficeNotFoundException(Throwable cause) {
    super(cause);
  }

  public LibreOfficeNotFoundException(String message) {
    super(message);
  }
}
