/*
 * Base for chooser tree nodes that adds the dotted field path and requires display text.
 */
package beans.expr;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class TreeNode extends DefaultMutableTreeNode {

	/**
	 * Путь по полям объекта.
	 */
	protected String path;

	@Override
	public abstract String toString();
}
