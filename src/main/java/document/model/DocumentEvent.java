/*
 * Carries an event's source, the field name and a value; all are set once in the constructor and
 * read through getters.
 */
package document.model;

public class DocumentEvent {
	private Object source;
	private String field;
	private Object value;

	public DocumentEvent(Object source, String field, Object value) {
		this.source = source;
		this.field = field;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public Object getSource() {
		return source;
	}

	public Object getValue() {
		return value;
	}
}
