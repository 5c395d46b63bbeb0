/*
 * Immutable pair of an int value and a referenced ObjectSchema, both set once in the constructor.
 */
package filter.model;

import common.db.schema.ObjectSchema;

public class ComplexReference {
    public final int value;
    public final ObjectSchema refObject;

    public ComplexReference(int value, ObjectSchema refObject) {
        this.value = value;
        this.refObject = refObject;
    }
}
