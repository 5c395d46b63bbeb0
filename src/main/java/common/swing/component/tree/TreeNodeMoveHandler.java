package common.swing.component.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Callbacks from the drag-and-drop transfer handler.
 */
public interface TreeNodeMoveHandler {

    /** before move started
     * @param node the dragged node*/
    void wasDragged(DefaultMutableTreeNode node);

    /** after move ended */
    void moved(DefaultMutableTreeNode draggedNode, TreePath parent);

    /** after drop on same parent, only order has changed */
    void reordered(TreePath parent);

}
