/*
 * Root of the folder tree, holding the chooser's FileSystemView as its user object. When its
 * children are first needed, initChildren adds one file-system node for each root of that view in
 * sorted order, passing the chooser along.
 */
package beans.folderchooser;

import com.jidesoft.plaf.basic.LazyMutableTreeNode;
import com.jidesoft.swing.FolderChooser;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileSystemView;

class MyComputerTreeNode extends LazyMutableTreeNode {
    private FolderChooser _folderChooser;

    public MyComputerTreeNode(FolderChooser folderChooser) {
        super(folderChooser.getFileSystemView());
        _folderChooser = folderChooser;
    }

    @Override
    protected void initChildren() {
        File[] roots = ((FileSystemView) getUserObject()).getRoots();
        // A null roots array leaves the node with no children.
        if (roots != null) {
            Arrays.sort(roots);
            for (File root : roots) {
                BasicFileSystemTreeNode myDocumentsNode = BasicFileSystemTreeNode.createFileSystemTreeNode(root,
                        _folderChooser);
                add(myDocumentsNode);
            }
        }
    }

    @Override
    public String toString() {
        return "/";

    }
}
