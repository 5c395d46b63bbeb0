/*
 * Pairs a field name with its FieldType; ObjectSchema keys these by name.
 */
package tourism.tourml.model;

public class FieldSchema {
    public final String name;
    public final FieldType type;

    public FieldSchema(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }
}
