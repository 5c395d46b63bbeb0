/*
 * Moves a JTree node by drag and drop, working on the tree's DefaultTreeModel. createTransferable
 * wraps the selected node and reports it to the move handler. canImport rejects drops on the node
 * itself or inside its subtree. importData removes and reinserts the node through the model, then
 * expands, selects and scrolls to it, and reports either a reorder or a move. canImport reads the
 * dragged node from the tree selection, so the selection must stay on that node for the whole
 * drag.
 */
package common.swing.component.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Moves a node of a DefaultTreeModel tree by drag and drop, within the same tree. Dropping on a
 * node appends the dragged node to its children; dropping between nodes inserts it there.
 */
public class TreeTransferHandler extends TransferHandler {

  private static final DataFlavor NODE_FLAVOR = nodeFlavor();

  private final TreeNodeMoveHandler moveHandler;

  public TreeTransferHandler(TreeNodeMoveHandler moveHandler) {
    this.moveHandler = moveHandler;
  }

  /**
   * JVM-local flavor: the node itself is handed over, not a serialized copy.
   */
  private static DataFlavor nodeFlavor() {
    try {
      // The constructor resolves the class named in the class parameter; its checked exception is
      // rethrown unchecked so the static field can be set directly.
      return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DefaultMutableTreeNode.class.getName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Only MOVE is offered, so no copy of a node can be dropped.
    return MOVE;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    TreePath path = ((JTree) c).getSelectionPath();
    if (path == null)
      return null;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
    // This runs when the drag starts, before any drop is known, so it is reported even if the drag
    // is later cancelled or rejected.
    moveHandler.wasDragged(node);
    return new NodeTransferable(node);
  }

  /**
   * A node cannot be dropped onto itself or into its own subtree.
   */
  @Override
  public boolean canImport(TransferSupport support) {
    // isDrop is false for clipboard paste, so paste is refused.
    if (!support.isDrop() || !support.isDataFlavorSupported(NODE_FLAVOR))
      return false;
    JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
    TreePath dragged = ((JTree) support.getComponent()).getSelectionPath();
    // A null drop path means the pointer is over no node; isDescendant is also true when both
    // paths are equal.
    return location.getPath() != null && dragged != null && !dragged.isDescendant(location.getPath());
  }

  @Override
  public boolean importData(TransferSupport support) {
    if (!canImport(support))
      return false;
    JTree tree = (JTree) support.getComponent();
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
    TreePath parentPath = location.getPath();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) parentPath.getLastPathComponent();
    DefaultMutableTreeNode node;
    try {
      node = (DefaultMutableTreeNode) support.getTransferable().getTransferData(NODE_FLAVOR);
    } catch (UnsupportedFlavorException | IOException e) {
      return false;
    }

    // This must be read before removal, since removing the node clears its parent.
    boolean sameParent = node.getParent() == parent;
    int index = location.getChildIndex();
    // A child index of -1 means a drop onto the node itself. Example: with children A, B, C, D,
    // dropping B (index 1) at index 3 gives 2 after removal, so the order becomes A, C, B, D.
    if (index == -1)
      index = parent.getChildCount();
    // Within the same parent the node's own removal shifts the later positions up by one.
    if (sameParent && parent.getIndex(node) < index)
      index--;

    // Going through the model fires removal and insertion events, so every view of the tree
    // updates.
    model.removeNodeFromParent(node);
    model.insertNodeInto(node, parent, index);

    TreePath nodePath = parentPath.pathByAddingChild(node);
    tree.expandPath(parentPath);
    tree.setSelectionPath(nodePath);
    tree.scrollPathToVisible(nodePath);

    // A reorder changes only the order within a parent, so just the parent path is passed; a move
    // also passes the node.
    if (sameParent)
      moveHandler.reordered(parentPath);
    else
      moveHandler.moved(node, parentPath);
    return true;
  }

  private static class NodeTransferable implements Transferable {
    private final DefaultMutableTreeNode node;

    NodeTransferable(DefaultMutableTreeNode node) {
      this.node = node;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{NODE_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return NODE_FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (!isDataFlavorSupported(flavor))
        throw new UnsupportedFlavorException(flavor);
      return node;
    }
  }
}
