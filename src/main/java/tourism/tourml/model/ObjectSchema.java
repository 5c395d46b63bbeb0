/*
 * Describes an object type by a name, its fields keyed by field name, and nested table schemas
 * keyed by name.
 */
package tourism.tourml.model;

import com.google.common.collect.Maps;

import java.util.Map;

public class ObjectSchema {
    private final String name;
    private Map<String, FieldSchema> fields;
    private Map<String, ObjectSchema> tables;


    public ObjectSchema(String name) {
        this.name = name;
        fields = Maps.newHashMap();
        tables = Maps.newHashMap();
    }

    /**
     * Registers each field under its name and returns this for chaining. A later field with the
     * same name replaces the earlier one.
     */
    public ObjectSchema fields(FieldSchema... fieldSchemas) {
        for (FieldSchema fieldSchema : fieldSchemas) {
            this.fields.put(fieldSchema.name, fieldSchema);
        }
        return this;
    }
}
