/*
 * Error variant built only from a throwable, using the protected constructor.
 */
package sms.model;

public class Failure extends Error {

  public Failure(Throwable throwable) {
    super(throwable);
  }

}
