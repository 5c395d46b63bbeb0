/*
 * Callback for when a TableFolder's table changes.
 */
package beans;

public interface FolderListener {
	void tableChanged(TableFolder folder);
}
