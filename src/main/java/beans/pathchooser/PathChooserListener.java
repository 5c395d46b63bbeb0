/*
 * Callback receiving a path, as a string, through pathChanged.
 */
package beans.pathchooser;

public interface PathChooserListener
{
	public void pathChanged(String path);
}
