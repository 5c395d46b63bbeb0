/*
 * Gives dirTree a FileTreeModel rooted at a FileNode for file, built by a creator for mode.
 */
package beans.pathchooser;

import de.schlichtherle.io.File;

public class FileTreeUtils
{
	public static void buildTree(FileTree dirTree, PathChooserMode mode, File file)
	{
		FileNodeCreator creator = new FileNodeCreator(mode);
		FileTreeModel treeModel = new FileTreeModel(new FileNode(file, creator));
		dirTree.setModel(treeModel);
	}
}
