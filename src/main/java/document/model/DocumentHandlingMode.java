/*
 * Lists the five handling modes as plain constants with no behaviour attached.
 */
package document.model;

public enum DocumentHandlingMode {
	ADD,
	EDIT,
	REF_ADD,
	REF_EDIT,
	SELECT;
}
