/*
 * License tiers; isPaid is true for Pro, Lite and Mac only.
 */
package core.model;

public enum LicenseType {
    NoLicense,
    Free,
    Pro,
    Lite,
    Mac;

    public boolean isPaid(){
        return this == Pro || this == Lite || this == Mac;
    }
}
