/*
 * Receives the path chosen in a FileTreeWindow; empty when nothing was selected.
 */
package beans.pathchooser;

public interface PathSelectListener
{
	public void pathSelected(String path);
}
