/*
 * Generic record that stores field values by name alongside its ObjectSchema. The public setValue
 * overloads accept only String, int and Date values, matching FieldType, and getString reads any
 * stored value back as text.
 */
package tourism.tourml.model;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

public class Document {
    public final ObjectSchema schema;
    private final Map<String, Object> fields;
    /**
     * Nested tables keyed by name, each a DocumentTable of row Documents.
     */
    private Map<String, DocumentTable> tables;

    public Document(ObjectSchema schema) {
        this.schema = schema;
        fields = Maps.newHashMap();
    }

    private void setValue0(String field, Object value) {
        fields.put(field, value);
    }

    public void setValue(String field, String value) {
        setValue0(field, value);
    }

    /**
     * The int is boxed, so getValue returns an Integer.
     */
    public void setValue(String field, int value) {
        setValue0(field, value);
    }

    public void setValue(String field, Date value) {
        setValue0(field, value);
    }

    public Object getValue(String field) {
        return fields.get(field);
    }

    /**
     * Returns an empty string for a field that was never set; otherwise returns String.valueOf, so
     * an int 5 gives "5".
     */
    public String getString(String field) {
        Object value = getValue(field);
        if (value == null) return "";
        return String.valueOf(value);
    }
}
