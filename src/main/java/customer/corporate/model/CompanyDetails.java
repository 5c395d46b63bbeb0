/*
 * Immutable company contact details plus a legal entity. show writes labeled lines and then
 * appends the legal entity's own show output.
 */
package customer.corporate.model;

public class CompanyDetails {
  public final String name;
  public final String phone;
  public final String fax;
  public final String address;
  public final String email;
  public final LegalEntity legalEntity;
  /**
   * The constructor takes email before address, although the fields are declared in the opposite
   * order.
   */
  public CompanyDetails(String name, String phone, String fax,
                        String email, String address,
                        LegalEntity legalEntity) {
    this.name = name;
    this.phone = phone;
    this.fax = fax;
    this.email = email;
    this.address = address;
    this.legalEntity = legalEntity;
  }

  public String show() {
    // legalEntity must be non-null, since its show is called here.
    return String.format(
      "Название: %s\nТелефон: %s\nФакс: %s\nE-mail: %s\nАдрес: %s\n%s",
      name, phone, fax, email, address, legalEntity.show());
  }
}
