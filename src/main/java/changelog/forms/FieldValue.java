package changelog.forms;

/**
 * A changed field's label and its value as shown in the changelog.
 */
public class FieldValue {
    public final String field;
    public final String value;

    public FieldValue(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
