/*
 * Error variant carrying only a plain detail text.
 */
package sms.model;

public class Unknown extends Error {

  public Unknown(String error) {
    super(error);
  }

}
