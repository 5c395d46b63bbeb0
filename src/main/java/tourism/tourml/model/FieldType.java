/*
 * The value kinds a field can hold, matching Document's three setValue overloads.
 */
package tourism.tourml.model;

public enum FieldType {
    String, Int, Date
}
