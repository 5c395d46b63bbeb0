/*
 * Office contact card on top of IdName: address, city name, phone, fax, email and website.
 * equalsTo compares these and the name but not the id.
 */
package tourism.model;

import common.base.EqChain;
import common.base.Equivalence;

import common.base.IdName;

public class Office extends IdName<Office> implements Equivalence<Office> {

	public final String address;
	public final String cityName;
	public final String phone;
	public final String fax;
	public final String email;
	public final String website;

	public Office(int id, String name, String address, String cityName, String phone,
			String fax, String email, String website) {
		super(id, name);
		this.address = address;
		this.cityName = cityName;
		this.phone = phone;
		this.fax = fax;
		this.email = email;
		this.website = website;
	}

	@Override
	public boolean equalsTo(Office other) {
		// The id is left out, so offices with the same name and contact data are equivalent.
		return EqChain.start()
				.eq(name, other.name)
				.eq(address, other.address)
				.eq(cityName, other.cityName)
				.eq(phone, other.phone)
				.eq(fax, other.fax)
				.eq(email, other.email)
				.eq(website, other.website)
				.result();
	}
}
