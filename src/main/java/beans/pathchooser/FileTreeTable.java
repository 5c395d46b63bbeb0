/*
 * A JXTreeTable over a FileTreeTableModel; getMyModel casts, so the model must be of that type.
 * The helpers turn a FileNode into a TreePath through the model's getPathToRoot, and a row into a
 * node through getValueAt, for expansion and selection.
 */
package beans.pathchooser;

import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Tree table showing file nodes.
 */
@SuppressWarnings({"MagicNumber"})
public class FileTreeTable extends JXTreeTable {

	@Override
	public boolean isHierarchical(int column) {
		// Out-of-range columns return false instead of being passed to the superclass.
		return column >= 0 && column < getColumnCount() && super.isHierarchical(column);
	}

	public FileNode getNode(int selectedRow) {
		return (FileNode) getValueAt(selectedRow, -1);
	}

	public FileTreeTableModel getMyModel() {
		return (FileTreeTableModel) getTreeTableModel();
	}

	public boolean isExpanded(FileNode avlFileNode) {
		return isExpanded(new TreePath(getMyModel().getPathToRoot(avlFileNode)));
	}

	public void expand(FileNode avlFileNode) {
		expandPath(new TreePath(getMyModel().getPathToRoot(avlFileNode)));
	}

	public TreePath getSelectionPath() {
		// With no row selected, -1 becomes null.
		if (getSelectedRow() == -1) {
			return null;
		}
		FileNode node = getNode(getSelectedRow());
		return new TreePath(getMyModel().getPathToRoot(node));
	}

	public void setSelectionPath(TreePath treePath) {
		int row = getRowForPath(treePath);
		// getRowForPath gives -1 when the path has no visible row, for example under a collapsed
		// parent, and then the selection is left unchanged.
		if (row != -1) {
			getSelectionModel().setSelectionInterval(row, row);
			// After a successful selection, every column is resized with sizeWidthToFit.
			for (int colIndex = 0; colIndex < getColumnCount(); colIndex++) {
				TableColumn col = getColumnModel().getColumn(colIndex);
				col.sizeWidthToFit();
			}
		}
	}
}
