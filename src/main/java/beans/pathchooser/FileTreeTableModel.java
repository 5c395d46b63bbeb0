/*
 * Adapts a tree of FileNode objects to the SwingX tree-table model, reading children, leaf state
 * and column values straight from each node. Structural edits go through removeNode and
 * insertNode, which change the node tree first and then fire the matching event with a TreePath
 * built by getPathToRoot, so views stay in step with the nodes.
 */
package beans.pathchooser;

import common.base.date.Datetime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

public class FileTreeTableModel extends AbstractTreeTableModel
{
	private static final Class[] columnClasses = new Class[]
	{ String.class, Long.class, Datetime.class };

	private static final String[] columnNames = new String[]
	{ "Name", "Size", "Change Time" };

	public FileTreeTableModel()
	{
		super();
	}

	public FileTreeTableModel(FileNode root)
	{
		super(root);
	}

	public Class<?> getColumnClass(int column)
	{
		return columnClasses[column];
	}

	public int getColumnCount()
	{
		return 1;
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public Object getValueAt(Object treeNode, int column)
	{
		FileNode node = cast(treeNode);
		switch (column)
		{
			// Column -1 yields the node itself rather than a cell value; unknown columns fall
			// through to null.
			case -1:
				return node;
			case 0:
				return node.getLabel();
			case 1:
				return node.getLength();
			case 2:
				return node.getLastModified();
		}
		return null;
	}

	public Object getChild(Object parent, int index)
	{
		return cast(parent).getChildren().get(index);
	}

	public int getChildCount(Object parent)
	{
		return cast(parent).getChildren().size();
	}

	private FileNode cast(Object treeNode)
	{
		return (FileNode) treeNode;
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		// Null on either side reports -1, meaning not found.
		if (parent == null || child == null) return -1;
		return cast(parent).getIndex(cast(child));
	}

	@Override
	public FileNode getRoot()
	{
		return cast(root);
	}

	public void setRoot(FileNode root)
	{
		this.root = root;
		modelSupport.fireNewRoot();
	}

	public boolean isLeaf(Object node)
	{
		return cast(node).isLeaf();
	}

	public void updateNode(FileNode node)
	{
		// An empty path means the node is not attached under the current root, so no event is
		// fired.
		FileNode[] path = getPathToRoot(node);
		if (path.length > 0)
		{
			TreePath p = new TreePath(path);
			modelSupport.firePathChanged(p);
		}
	}

	public FileNode[] getPathToRoot(FileNode start)
	{
		List<FileNode> path = new ArrayList<FileNode>();

		FileNode entry = start;
		// Ancestors are compared by identity with root and prepended, so for c under b under root
		// r the result is [r, b, c]; a chain that ends in null without meeting root yields an
		// empty array.
		while (entry != root && entry != null)
		{
			path.add(0, entry);
			entry = entry.getParent();
		}
		if (entry == root)
		{
			path.add(0, entry);
		}
		else if (entry == null)
		{
			path = Collections.emptyList();
		}

		return path.toArray(new FileNode[0]);
	}

	public void removeNode(FileNode node)
	{
		FileNode parent = node.getParent();
		if (parent == null) { throw new IllegalArgumentException("node does not have a parent."); }

		// The index must be read before removeFromParent, since the event needs the position the
		// child held.
		int[] childIndex = new int[1];
		childIndex[0] = parent.getIndex(node);
		node.removeFromParent();

		TreePath path = new TreePath(getPathToRoot(parent));
		modelSupport.fireChildRemoved(path, childIndex[0], node);
	}

	public void insertNode(FileNode node, FileNode parent, int childIndex)
	{
		parent.insertChild(node, childIndex);

		TreePath path = new TreePath(getPathToRoot(parent));
		modelSupport.fireChildAdded(path, childIndex, node);
	}

}
