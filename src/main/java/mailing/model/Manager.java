package mailing.model;

/**
 * Immutable holder of a manager's contact details; all fields are stored exactly as passed.
 */
public class Manager {
  public final String name;
  public final String phone;
  public final String email;

  public Manager(String name, String phone, String email) {
    this.name = name;
    this.phone = phone;
    this.email = email;
  }
}
