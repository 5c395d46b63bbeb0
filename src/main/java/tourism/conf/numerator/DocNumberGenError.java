/*
 * Describes a failed document number generation: an error text, optionally with the id and label
 * of a related object.
 */
package tourism.conf.numerator;

import changelog.ObjectId;

import common.base.util.Option;

public class DocNumberGenError {
    public final String error;
    public final Option<ObjectId> objectWithMissingCode;
    public final String objectLabel;

    /**
     * Without an object, the option is undefined and the label is an empty string.
     */
    public DocNumberGenError(String err) {
        error = err;
        objectWithMissingCode = Option.undef();
        objectLabel = "";

    }

    public DocNumberGenError(String err, ObjectId id, String label) {
        error = err;
        objectWithMissingCode = Option.of(id);
        objectLabel = label;

    }
}
