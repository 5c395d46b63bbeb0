/*
 * Tree model for the folder chooser, rooted at a MyComputerTreeNode built from the given chooser.
 * It expects nodes to be DefaultMutableTreeNode instances, and removePath and addPath tell views
 * when a folder disappears or appears.
 */
package beans.folderchooser;

import com.jidesoft.plaf.basic.LazyMutableTreeNode;
import com.jidesoft.swing.FolderChooser;

import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class BasicFileSystemTreeModel extends DefaultTreeModel {
  private FileSystemView _fileSystemView;

  public BasicFileSystemTreeModel(FolderChooser folderChooser) {
    super(new MyComputerTreeNode(folderChooser));
  }

  public FileSystemView getFileSystemView() {
    // Looked up on the first call and cached afterwards.
    if (_fileSystemView == null) {
      _fileSystemView = FileSystemView.getFileSystemView();
    }
    return _fileSystemView;
  }

  public Object getChild(Object parent, int index) {
    if (parent instanceof DefaultMutableTreeNode) {
      return ((DefaultMutableTreeNode) parent).getChildAt(index);
    } else {
      return null;
    }
  }

  /**
   * The node one level above the given path owns child and is the one that loses it. Its children
   * are edited only if it has already loaded them, but the removal event fires in both cases so
   * views drop the row.
   */
  public void removePath(TreePath path, int index, Object child) {
    TreePath myComputerPath = path.getParentPath();
    Object myComputerNode = myComputerPath.getLastPathComponent();


    Object[] myComputerFullPath = myComputerPath.getPath();

    if (((LazyMutableTreeNode) myComputerNode).isLoaded()) {
      ((DefaultMutableTreeNode) myComputerNode).remove((MutableTreeNode) child);
    }

    fireTreeNodesRemoved(myComputerNode, myComputerFullPath, new int[]{index}, new Object[]{child});

  }

  /**
   * Only notifies listeners that child sits at index under the path's last node; the node itself
   * is not changed here.
   */
  public void addPath(TreePath path, int index, Object child) {
    fireTreeNodesInserted(path.getLastPathComponent(), path.getPath(), new int[]{index}, new Object[]{child});
  }
}
