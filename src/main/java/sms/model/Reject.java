/*
 * Error with an original error and a detail, printed as the detail alone.
 */
package sms.model;

public class Reject extends Error {

  public Reject(String originalError, String detail) {
    super(originalError, detail);
  }

  @Override
  public String toString() {
    return detail;
  }

}
