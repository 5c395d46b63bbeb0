/*
 * Hotel categories, each with a fixed label that toString returns, such as 4* for Four.
 */
package customer.model;

public enum HotelClass {
    Five("5*"),
    Four("4*"),
    Three("3*"),
    Two("2*"),
    One("1*"),
    Apt("Appartment"),
    HV1("HV-1"),
    HV2("HV-2");

    public final String label;

    HotelClass(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
