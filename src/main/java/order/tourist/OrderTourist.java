package order.tourist;

import java.util.Date;

/**
 * A tourist read from a pasted list, before it is matched to or stored as a tourists row. Dates
 * stay null when absent.
 */
public class OrderTourist {
    private String name = "";
    private String passport = "";
    private Date dob;
    private Date passportValidUntil;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getNormalizedPassport() {
        return TouristUtils.normalizePassport(passport);
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public Date getPassportValidUntil() {
        return passportValidUntil;
    }

    public void setPassportValidUntil(Date passportValidUntil) {
        this.passportValidUntil = passportValidUntil;
    }
}
