package agent.docsign;

/**
 * The person who signs the documents. The phone holds digits only.
 */
public class Signer {
    public final String lastName;
    public final String firstName;
    public final String middleName;
    public final String phone;

    public Signer(String lastName, String firstName, String middleName, String phone) {
        this.lastName = lastName;
        this.firstName = firstName;
        this.middleName = middleName;
        this.phone = phone;
    }

    /**
     * A copy whose phone starts with 7 instead of the domestic 8, e.g. 89123456789 becomes
     * 79123456789.
     */
    public Signer withCorrectedPhone() {
        String corrected = phone.startsWith("8") ? "7" + phone.substring(1) : phone;
        return new Signer(lastName, firstName, middleName, corrected);
    }
}
