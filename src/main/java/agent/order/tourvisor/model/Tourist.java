/*
 * Holds one traveller's name, sex, birth date and passport details as public mutable fields with
 * non-null defaults; dates are Optional and stay empty until the matching field is read. Sex.get
 * turns the one-character tag from a tourist entry into Male, Female or Undefined.
 */
package agent.order.tourvisor.model;

import java.time.LocalDate;
import java.util.Optional;

import tourism.tourml.model.WithId;

public class Tourist extends WithId {

    public String name = "";
    public Optional<LocalDate> dob = Optional.empty();
    public Sex sex = Sex.Undefined;
    public String passportNumber = "";
    public Optional<LocalDate> passportIssueDate = Optional.empty();
    public Optional<LocalDate> passportValidUntil = Optional.empty();
    public String passportIssuedBy =  "";

    public Tourist() {
        super(0);
    }

    @Override
    public String toString() {
        return "Tourist{" +
                "name='" + name + '\'' +
                ", dob=" + dob +
                ", sex=" + sex +
                ", passportNumber='" + passportNumber + '\'' +
                ", passportIssueDate=" + passportIssueDate +
                ", passportValidUntil=" + passportValidUntil +
                ", passportIssuedBy='" + passportIssuedBy + '\'' +
                '}';
    }

    public enum Sex {

        Undefined, Male, Female;

        /**
         * Compares against two fixed one-character strings; any other input, null included, gives
         * Undefined.
         */
        public static Sex get(String name) {
            if ("\u041c".equals(name)) {
                return Male;
            } else if ("\u0416".equals(name)) {
                return Female;
            } else {
                return Undefined;
            }
        }
    }
}
