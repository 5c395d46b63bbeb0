/*
 * A JXTree for FileNode trees that installs a FileTreeCellRenderer and passes color and highlight
 * settings through to it. getRoot and getDirectoryTreeModel cast the model, so the model must be a
 * FileTreeModel. The root is hidden, so the first visible level is the root's children.
 */
package beans.pathchooser;

import java.awt.Color;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTree;

public class FileTree extends JXTree {
	private FileTreeCellRenderer fileTreeCellRenderer;

	public FileTree() {
		fileTreeCellRenderer = new FileTreeCellRenderer();
		setRolloverEnabled(true);
		setOneClickToggle(true);
		setOverwriteRendererIcons(true);
		setCellRenderer(fileTreeCellRenderer);
		setRootVisible(false);
	}

	@SuppressWarnings({"BooleanParameter"})
	public void setOneClickToggle(boolean enabled) {
		// A count of 1 makes a single click expand or collapse a node.
		setToggleClickCount(enabled ? 1 : 0);
	}

	public FileNode getRoot() {
		return ((FileTreeModel) getModel()).getRoot();
	}

	public void setNodeForeground(FileNode directoryNode, Color color) {
		fileTreeCellRenderer.setNodeForeground(directoryNode, color);
	}

	public FileTreeModel getDirectoryTreeModel() {
		return (FileTreeModel) super.getModel();
	}

	public TreePath getPathToRoot(FileNode avlFileNode) {
		// The path runs from the model root down to the node, as getPathToRoot builds it.
		return new TreePath(getDirectoryTreeModel().getPathToRoot(avlFileNode));
	}

	public void setHighlightSelected(boolean highlightSelected) {
		fileTreeCellRenderer.setHighlightSelected(highlightSelected);
	}

	public void setTextSelectionColor(Color color) {
		fileTreeCellRenderer.setTextSelectionColor(color);
	}

	public void setTextNonSelectionColor(Color color) {
		fileTreeCellRenderer.setTextNonSelectionColor(color);
	}
}
