/*
 * Holds a national passport's nationality, number, issuer, optional issue date, subdivision number
 * and id number, and compares two passports field by field through EqChain.
 */
package customer.model;

import common.base.EqChain;
import common.base.Equivalence;

import java.time.LocalDate;
import java.util.Optional;

import tourism.model.Country;

public class NationalPassport implements Equivalence<NationalPassport> {

    public final Country nationality;
    public final String number;
    public final String issuedBy;
    public final Optional<LocalDate> issueDate;
    public final String subdivisionNumber;
    public final String idNumber;

    /**
     * Sets idNumber to an empty string.
     */
    public NationalPassport(Country nationality, String number, String issuedBy, Optional<LocalDate> issueDate, String subdivisionNumber) {
        this(nationality, number, issuedBy, issueDate, subdivisionNumber, "");
    }

    public NationalPassport(Country nationality, String number, String issuedBy, Optional<LocalDate> issueDate, String subdivisionNumber, String idNumber) {
        this.nationality = nationality;
        this.number = number;
        this.issuedBy = issuedBy;
        this.issueDate = issueDate;
        this.subdivisionNumber = subdivisionNumber;
        this.idNumber = idNumber;
    }

    /**
     * All six fields take part: the optional issue dates go through eqLocalDate and the others
     * through eq. Passport overrides this method to add its own validity date.
     */
    @Override
    public boolean equalsTo(NationalPassport other) {
        return
                EqChain
                        .start()
                        .eq(nationality, other.nationality)
                        .eq(number, other.number)
                        .eq(issuedBy, other.issuedBy)
                        .eqLocalDate(issueDate, other.issueDate)
                        .eq(subdivisionNumber, other.subdivisionNumber)
                        .eq(idNumber, other.idNumber)
                        .result();
    }
}
