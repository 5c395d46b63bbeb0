/*
 * A traveller in an order, with personal, contact and passport details and an id from WithId.
 */
package tourism.tourml.model;

import java.util.Date;

public class Tourist extends WithId {
    public final String firstName;
    public final String lastName;
    public final Date dob;
    public final Sex sex;
    public final String phone;
    public final String passportNumber;
    public final Date passportIssueDate;
    public final Date passportValidUntil;

    public enum Sex {
        Undefined, Male, Female;

        /**
         * Matches only the exact lowercase strings "male" and "female"; anything else, including
         * null or "Male", gives Undefined.
         */
        public static Sex get(String sex) {
            if ("male".equals(sex)) return Male;
            else if ("female".equals(sex)) return Female;
            return Undefined;
        }
    }

    public Tourist(String firstName,
                   String lastName,
                   Date dob,
                   Sex sex,
                   String phone,
                   String passportNumber,
                   Date passportIssueDate,
                   Date passportValidUntil,
                   int id) {
        super(id);
        this.firstName = firstName;
        this.lastName = lastName;
        this.dob = dob;
        this.sex = sex;
        this.phone = phone;
        this.passportNumber = passportNumber;
        this.passportIssueDate = passportIssueDate;
        this.passportValidUntil = passportValidUntil;
    }
}
