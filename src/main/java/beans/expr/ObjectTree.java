/*
 * Tree model over the chooser nodes; adds nothing to DefaultTreeModel.
 */
package beans.expr;

import javax.swing.tree.DefaultTreeModel;

public class ObjectTree extends DefaultTreeModel {

	public ObjectTree(javax.swing.tree.TreeNode root) {
		super(root);
	}
}
