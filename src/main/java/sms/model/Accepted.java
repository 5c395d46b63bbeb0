/*
 * Immutable value carrying one identifier string, printed as Accepted(id).
 */
package sms.model;

public class Accepted {

  public final String id;

  public Accepted(String id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return "Accepted(" + id + ")";
  }

}
