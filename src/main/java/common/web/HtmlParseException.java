/*
 * Checked exception thrown when an HTML navigation step or check fails.
 */
package common.web;

public class HtmlParseException extends Exception {
  public HtmlParseException() {
  }

  public HtmlParseException(String message) {
    super(message);
  }
}
