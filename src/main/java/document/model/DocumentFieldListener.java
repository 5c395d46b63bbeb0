/*
 * A single callback that receives an updated field path and an old value.
 */
package document.model;

public interface DocumentFieldListener {
	public void fieldUpdated(String path, Object oldValue);
}
