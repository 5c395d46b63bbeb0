/*
 * A full corporate customer: the base record extended with guid, normalized phone, website, fax,
 * address, legal entity and a contract list. Both constructors end in the long one, which takes
 * numContracts from contracts.size(), so the count always matches the list. withId and with build
 * changed copies through those constructors. equalsTo adds some of the extra fields to the base
 * comparison; guid and normalizedPhone are not among them.
 */
package customer.corporate.model;

import base.model.Location;

import common.base.EqChain;

import java.util.List;

public final class CorporateCustomer extends BaseCorporateCustomer {
  public final String guid;
  public final String normalizedPhone;
  public final String website;
  public final String fax;
  public final LegalEntity legalEntity;
  public final String address;
  public final List<CorporateCustomerContract> contracts;
  /**
   * Takes id, name, contact fields, the flag and the city from base; base.numContracts is ignored
   * because the count is recomputed from contracts.
   */
  public CorporateCustomer(BaseCorporateCustomer base, String guid,
                           String normalizedPhone,
                           String website, String fax,
                           String address,
                           LegalEntity legalEntity,
                           List<CorporateCustomerContract> contracts) {
    this(
      base.id,
      base.name,
      base.phone,
      base.email,
      base.contactPerson,
      guid,
      normalizedPhone,
      website,
      fax,
      legalEntity,
      base.nonResident,
      base.city,
      address,
      contracts
    );
  }

  public CorporateCustomer(int id, String name, String phone,
                           String email, String contactPerson,
                           String guid,
                           String normalizedPhone,
                           String website,
                           String fax,
                           LegalEntity legalEntity,
                           boolean nonResident,
                           Location city,
                           String address,
                           List<CorporateCustomerContract> contracts) {
    // contracts must be non-null; for example, a list of three contracts gives numContracts 3.
    super(id, name, phone, email, contactPerson,
      contracts.size(), nonResident, city);
    this.guid = guid;
    this.normalizedPhone = normalizedPhone;
    this.website = website;
    this.fax = fax;
    this.legalEntity = legalEntity;
    this.address = address;
    this.contracts = contracts;
  }


  @Override
  public boolean equalsTo(BaseCorporateCustomer that) {
    // Any object that is only a BaseCorporateCustomer is never equivalent when compared from this
    // side.
    if (!(that instanceof CorporateCustomer))
      return false;
    CorporateCustomer _that = (CorporateCustomer)that;
    // The base fields are checked first; the contract lists are then compared as a whole through
    // equal.
    return super.equalsTo(that)
      && EqChain.start()
      .eq(this.fax, _that.fax)
      .eq(this.website, _that.website)
      .eqId(this.city, _that.city)
      .eq(this.address, _that.address)
      .eq(this.legalEntity, _that.legalEntity)
      .check(equal(this.contracts, _that.contracts))
      .result();
  }

  /**
   * The copy receives the same contracts list reference, so the count stays the same.
   */
  public CorporateCustomer withId(int id) {
    return new CorporateCustomer(
      new BaseCorporateCustomer(id, name, phone, email, contactPerson,
        numContracts, nonResident, city),
      guid,
      normalizedPhone,
      website,
      fax,
      address,
      legalEntity,
      contracts
    );
  }

  /**
   * numContracts follows the new list, e.g. swapping two contracts for five gives 5.
   */
  public CorporateCustomer with(List<CorporateCustomerContract> contracts) {
    return new CorporateCustomer(
      id,
      name,
      phone,
      email,
      contactPerson,
      guid,
      normalizedPhone,
      website,
      fax,
      legalEntity,
      nonResident,
      city,
      address,
      contracts
    );
  }
}
