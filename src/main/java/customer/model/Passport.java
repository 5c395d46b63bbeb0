/*
 * A NationalPassport that also carries an optional validity end date, which takes part in
 * equality.
 */
package customer.model;

import common.base.date.DateUtils;

import java.time.LocalDate;
import java.util.Optional;

import tourism.model.Country;

public class Passport extends NationalPassport {

    public final Optional<LocalDate> validTill;


    /**
     * Builds a passport known only by its number, with an undefined country, an empty issuer,
     * subdivision and id number, and no dates.
     */
    public Passport(String number) {
        super(Country.undefined, number, "", Optional.empty(), "");
        validTill = Optional.empty();
    }

    public Passport(Country nationality, String number, String issuedBy, Optional<LocalDate> issueDate, String subdivisionNumber, Optional<LocalDate> validTill, String idNumber) {
        super(nationality, number, issuedBy, issueDate, subdivisionNumber, idNumber);
        this.validTill = validTill;
    }

    @Override
    public boolean equalsTo(NationalPassport that0) {
        // An argument that is not a Passport never counts as equal. For two Passports, the
        // validity dates are compared through DateUtils.equal after the inherited fields.
        if (that0 instanceof Passport) {
            Passport that = (Passport) that0;
            return super.equalsTo(that)
                    && DateUtils.equal(validTill, that.validTill);
        }
        return false;
    }

}
