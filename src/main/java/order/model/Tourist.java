/*
 * Holds one traveler's personal and passport data, with a digits-only phone derived in the
 * constructor. Every field is final except customerId. update builds a new instance with a changed
 * name, birth date, passport and sex. equalsTo compares content fields and leaves the identifiers
 * out.
 */
package order.model;

import agent.order.Sex;
import agent.order.TouristPassportType;

import com.google.common.base.CharMatcher;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.util.StringUtils;
import common.date.OptDate;

import customer.model.Passport;

import tourism.model.PersonType;

import common.base.IdName;

@SuppressWarnings({"squid:S1192", "squid:S00100"})
public class Tourist extends IdName<Tourist> implements Equivalence<Tourist> {
    public final String guid;
    public final String fullName;
    public final OptDate dob;
    public final String comment;
    public final TouristPassportType passportType;
    public final Passport passport;
    public final PersonType personType;
    public final Sex sex;
    public final String phone;
    public final String address;
    // The only non-final field, so customerId can be set after construction.
    public       int customerId;
    public final OptDate nextBirthday;
    public final String normalizedPassport;
    public final String normalizedPhone;

    public Tourist(int id, String guid, String name, String fullName, OptDate dob,
        String comment, TouristPassportType passportType, Passport passport, PersonType personType,
        Sex sex, String phone, String address, int customerId,
        OptDate nextBirthday, String normalizedPassport) {
        super(id, name);
        this.guid = guid;
        this.fullName = fullName;
        this.dob = dob;
        this.comment = comment;
        this.passportType = passportType;
        this.passport = passport;
        this.personType = personType;
        this.sex = sex;
        this.phone = phone;
        this.address = address;
        this.customerId = customerId;
        this.nextBirthday = nextBirthday;
        this.normalizedPassport = normalizedPassport;
        // Keeps only the digits of phone and cuts them to 15 characters, so "+7 (912) 345-67-89"
        // becomes "79123456789". phone must be non-null, since CharMatcher.retainFrom throws on
        // null.
        this.normalizedPhone = StringUtils.limit(CharMatcher.DIGIT.retainFrom(phone),15);
    }

    @Override
    public boolean equalsTo(Tourist o) {
        // id, guid, passportType and customerId are not compared. personType and sex are compared
        // by their id fields, so both must be non-null on each side.
        return EqChain.start()
            .eq(name, o.name)
            .eq(fullName, o.fullName)
            .eq(dob, o.dob)
            .eq(comment, o.comment)
            .eq(passport, o.passport)
            .eq(personType.id, o.personType.id)
            .eq(sex.id, o.sex.id)
            .eq(phone, o.phone)
            .eq(address, o.address)
            .eq(nextBirthday, o.nextBirthday)
            .eq(normalizedPassport, o.normalizedPassport)
            .eq(normalizedPhone, o.normalizedPhone)
            .result();
    }

    public Tourist update(String name, OptDate dob, Passport passport, Sex sex) {
        // Every other field is copied from this instance, including customerId's current value.
        // normalizedPhone is recomputed by the constructor from the same phone.
        return new Tourist(id, guid, name, fullName, dob, comment, passportType, passport,
            personType, sex, phone, address, customerId, nextBirthday, normalizedPassport);
    }
}
