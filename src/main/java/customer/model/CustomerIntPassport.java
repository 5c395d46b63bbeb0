/*
 * Passport tied to a person, adding id, guid, names, dob, sex, contact data and a secondary flag
 * to the inherited document fields. equalsTo compares it against other passports, and isEmpty
 * tells whether the document part was left blank.
 */
package customer.model;

import agent.order.Sex;

import common.base.EqChain;
import common.base.HasId;

import java.time.LocalDate;
import java.util.Optional;

import tourism.model.Country;

public class CustomerIntPassport extends Passport implements HasId {

	public final int id;
	public final String name;
	public final String fullName;
	public final String guid;
	public final Sex sex;
	public final Optional<LocalDate> dob;
	public final String phone, address;
	public final boolean secondary;

	public CustomerIntPassport(int id, String guid, String name, String fullName, Optional<LocalDate> dob, Sex sex,
			Country country, String number, String issuedBy, Optional<LocalDate> issueDate,
			Optional<LocalDate> validTill, String type, String phone, String address, boolean secondary) {
		super(country, number, issuedBy, issueDate, "", validTill, type);
		this.id = id;
		this.guid = guid;
		this.name = name;
		this.fullName = fullName;
		this.dob = dob;
		this.sex = sex;
		this.phone = phone;
		this.address = address;
		this.secondary = secondary;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public boolean equalsTo(NationalPassport p) {
		// Any NationalPassport that is not a CustomerIntPassport is never equivalent. Otherwise
		// names, phone, address, secondary, dob and the inherited passport fields must all match,
		// while id, guid and sex are ignored.
		if (!(p instanceof CustomerIntPassport)) {
			return false;
		}
		CustomerIntPassport passport = (CustomerIntPassport) p;
		return EqChain.start().eq(name, passport.name).eq(fullName, passport.fullName).eq(phone, passport.phone)
				.eq(address, passport.address).eq(secondary, passport.secondary).eqLocalDate(dob, passport.dob)
				.check(super.equalsTo(passport)).result();
	}
	
	public boolean notEmpty() {
		return !isEmpty();
	}

	public boolean isEmpty() {
		// Only name and the inherited number, issuedBy and dates count, so fullName, dob, phone
		// and address may be filled on a passport that still reports empty.
		return name.isEmpty() && number.isEmpty() && issuedBy.isEmpty() && !issueDate.isPresent()
				&& !validTill.isPresent();
	}

}
