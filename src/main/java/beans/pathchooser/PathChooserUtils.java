/*
 * Opens a FileTreeWindow in DIR mode, preselecting path when it is not null, and passes the chosen
 * path to listener.
 */
package beans.pathchooser;

import de.schlichtherle.io.File;

import java.awt.Component;

public class PathChooserUtils
{
	public static void chooseDir(String title, String path, Component parent, PathSelectListener listener)
	{
		FileTreeWindow window = new FileTreeWindow(parent);
		window.setTitle(title);
		window.setListener(listener);
		window.setMode(PathChooserMode.DIR);
		if (path != null)
		{
			window.setSelectedPath(new File(path));
		}
		window.display();
	}
}
