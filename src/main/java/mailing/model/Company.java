/*
 * Immutable holder of a company's name, phone, fax, address and website; ContactInfo.datasource()
 * reads each field into template data.
 */
package mailing.model;

public class Company {
  public final String name;
  public final String phone;
  public final String fax;
  public final String address;
  public final String website;

  public Company(String name, String phone, String fax, String address, String website) {
    this.name = name;
    this.phone = phone;
    this.fax = fax;
    this.address = address;
    this.website = website;
  }
}
