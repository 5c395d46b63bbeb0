package beans.pathchooser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.tree.TreeModelSupport;

/**
 * An implementation of the TreeModel interface for a file system hierarchy.
 */
public class FileTreeModel implements TreeModel {
	private FileNode root;

	protected TreeModelSupport modelSupport;

	public FileTreeModel(FileNode root) {
		this.root = root;
		modelSupport = new TreeModelSupport(this);
	}

	public Object getChild(Object parent, int index) {
		// Asking for children triggers the lazy load in FileNode on first access.
		return cast(parent).getChildren().get(index);
	}

	public int getChildCount(Object parent) {
		return cast(parent).getChildren().size();
	}

	private FileNode cast(Object o) {
		return (FileNode) o;
	}

	/**
	 * Returns the index of child in parent.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null) {
			return -1;
		}
		return cast(parent).getIndex((FileNode) child);
	}

	public FileNode getRoot() {
		return cast(root);
	}

	public void setRoot(FileNode root) {
		this.root = root;
		// Listeners are told the whole tree changed, so expansion state is lost.
		modelSupport.fireNewRoot();
	}

	public boolean isLeaf(Object node) {
		return cast(node).isLeaf();
	}

	/**
	 * Adds a listener for the TreeModelEvent
	 * posted after the tree changes.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		modelSupport.addTreeModelListener(l);
	}

	/**
	 * Removes a listener previously added with addTreeModelListener.
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		modelSupport.removeTreeModelListener(l);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

    /**
     * Informs listeners that the given node has changed, if it descends from the root.
     *
     * @param fileNode The FileNode that has changed
     */
    public void updateNode(FileNode fileNode) {
        FileNode[] fileNodes = getPathToRoot(fileNode);
        if (fileNodes.length > 0) {
            modelSupport.firePathChanged(new TreePath(fileNodes));
        }
    }

    public FileNode[] getPathToRoot(FileNode node) {
        List<FileNode> nodes = new ArrayList<FileNode>();
        FileNode tn = node;
        // Walks up by identity until it reaches the root; a node outside the tree gives an empty
        // array.
        while (tn != root && tn != null) {
            nodes.add(0, tn);
            tn = tn.getParent();
        }
        if (tn == root) {
            nodes.add(0, tn);
        } else if (tn == null) {
            // root was not found, so node does not descend from root
            nodes = Collections.emptyList();
        }
        return nodes.toArray(new FileNode[0]);
    }

    public void removeNode(FileNode node) {
        FileNode parent = node.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("node does not have a parent.");
        }

        int index = parent.getIndex(node);
        // The index is read before removal, because afterwards the node has none. Note that
        // removeFromParent is empty.
        node.removeFromParent();
        // If parent is not under the root, the TreePath gets an empty array and throws
        // IllegalArgumentException.
        modelSupport.fireChildRemoved(new TreePath(getPathToRoot(parent)), index, node);
    }

    public void insertNode(FileNode node, FileNode parent, int index) {
        // Insertion updates the node first, then notifies, so listeners see the new child at
        // index.
        parent.insertChild(node, index);
        modelSupport.fireChildAdded(new TreePath(getPathToRoot(parent)), index, node);
    }
}
