/*
 * Core record of a corporate customer: the id and name inherited from IdName, plus phone, email,
 * contact person, a contract count, a non-resident flag and a city. The short constructors fill
 * the other fields with empty strings, zero, false and Location.undefined(). equalsTo leaves the
 * id out, so two customers with different ids but identical data count as equivalent.
 */
package customer.corporate.model;

import base.model.Location;

import common.base.EqChain;
import common.base.Equivalence;

import common.base.IdName;

public class BaseCorporateCustomer
  extends IdName<BaseCorporateCustomer>
  implements Equivalence<BaseCorporateCustomer> {

  public final Location city;
  public final String phone;
  public final String email;
  public final String contactPerson;
  public final boolean nonResident;
  public final int numContracts;
  /**
   * The argument order puts numContracts before nonResident, though the fields are declared the
   * other way round.
   */
  public BaseCorporateCustomer(int id, String name, String phone,
                               String email, String contactPerson,
                               int numContracts, boolean nonResident,
                               Location city) {
    super(id, name);
    this.phone = phone;
    this.email = email;
    this.contactPerson = contactPerson;
    this.numContracts = numContracts;
    this.nonResident = nonResident;
    this.city = city;
  }

  public BaseCorporateCustomer(String name) {
    // Gives a customer with id 0 and every other field set to its default.
    this(0, name);
  }

  public BaseCorporateCustomer(int id, String name) {
    super(id, name);
    phone = "";
    email = "";
    contactPerson = "";
    numContracts = 0;
    nonResident = false;
    city = Location.undefined();
  }

  @Override
  public boolean equalsTo(BaseCorporateCustomer that) {
    // The city is compared with eqId rather than eq, which matches the method's name for comparing
    // by id.
    return EqChain.start()
      .eq(this.name, that.name)
      .eq(this.phone, that.phone)
      .eq(this.email, that.email)
      .eq(this.contactPerson, that.contactPerson)
      .eq(this.numContracts, that.numContracts)
      .eq(this.nonResident, that.nonResident)
      .eqId(this.city, that.city)
      .result();
  }
}
