/*
 * Immutable record of one direct reference: the referring row id, its field, and the referenced
 * value.
 */
package core.dependency;

/**
 * Data class
 */
public class ReferenceInfo {

	public final int id;
	public final String field;
	public final int value;

	public ReferenceInfo(int id, String field, int value) {
		this.id = id;
		this.field = field;
		this.value = value;
	}

}
