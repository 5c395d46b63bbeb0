/*
 * Whether a transfer is shared or private, with Undefined as the fallback.
 */
package tourism.tourml.model;

public enum TransferType {
    Undefined,
    Group,
    Individual

}
