/*
 * Kinds of insurance, with Undefined as the fallback.
 */
package tourism.tourml.model;

public enum InsuranceType {
    Undefined, Medical, CancelOfJourney
}
