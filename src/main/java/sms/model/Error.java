/*
 * Error outcome that holds either a throwable or a plain detail text, sometimes with an original
 * error string. getError prefers the throwable and prefixes its message with a localized label;
 * otherwise it returns the detail as is.
 */
package sms.model;

import mailing.Dict;

public class Error {

  public final Throwable throwable;
  public final String detail;
  public final String originalError;

  protected Error(Throwable throwable) {
    this.throwable = throwable;
    this.detail = null;
    this.originalError = null;
  }

  public Error(String detail) {
    this.throwable = null;
    this.detail = detail;
    this.originalError = null;
  }

  public Error(String originalError, String detail) {
    this.originalError = originalError;
    this.detail = detail;
    this.throwable = null;
  }

  public String getError() {
    return throwable == null ? detail : Dict.$("error") + ": " + throwable.getMessage();
  }

  @Override
  public String toString() {
    return "Failure(" + getError() + ")";
  }

}
