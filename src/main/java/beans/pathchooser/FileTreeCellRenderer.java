/*
 * Renders FileNode cells as the default label, then swaps the icon for one chosen by file kind and
 * applies any foreground color registered for that node. The background is set from the highlight
 * flag, and other values get plain default rendering. The icons load once, as static class
 * resources.
 */
package beans.pathchooser;

import com.google.common.collect.Maps;

import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * show custom icons for files, folders, hard-drives in the tree
 */
@SuppressWarnings({"MagicNumber"})
public class FileTreeCellRenderer extends DefaultTreeCellRenderer {
	// Defines icons
	private static final Icon driveIcon = new ImageIcon(FileTreeCellRenderer.class.getResource("icons/drive.png"));
	private static final Icon folderOpenIcon = new ImageIcon(FileTreeCellRenderer.class.getResource("icons/TreeOpen.png"));
	private static final Icon folderClosedIcon = new ImageIcon(FileTreeCellRenderer.class.getResource("icons/TreeClosed.png"));
	private static final Icon archiveIcon = new ImageIcon(FileTreeCellRenderer.class.getResource("icons/page_white_compressed.png"));
	private static final Icon fileIcon = new ImageIcon(FileTreeCellRenderer.class.getResource("icons/page_white.png"));

	// Keyed by node identity; this class only adds or overwrites entries, so a color stays until
	// it is replaced.
	private Map<FileNode, Color> foregrounds = Maps.newHashMap();
	private boolean highlightSelected;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		if (value instanceof FileNode) {
			FileNode fileNode = (FileNode) value;
			// The default renderer runs first so that the text, which comes from toString and so
			// from getLabel, and the selection colors are set before being overridden.
			JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			Icon icon = getIcon(fileNode, expanded);
			try {
				label.setIcon(icon);
			} catch (Exception e) {
				System.out.println(fileNode.getFile().getAbsolutePath());
			}
			if (foregrounds.containsKey(fileNode)) {
				Color color = foregrounds.get(fileNode);
				// Compared by identity with the constant; a pastel gray node is drawn white while
				// its cell has focus.
				if (color == Colors.PASTEL_GRAY && hasFocus) {
					color = Color.WHITE;
				}
				label.setForeground(color);
			}
			// Applies to every FileNode cell, selected or not.
			label.setBackground(highlightSelected ? Colors.RED : tree.getBackground());
			return label;
		}

		return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
	}

	private Icon getIcon(FileNode node, boolean expanded) {
		File file = node.getFile();
		// A path ending in a colon plus the separator, such as "C:\", is treated as a drive.
		boolean route = file.getPath().endsWith(":" + File.separator);
		String ext = "";
		int iDot = file.getName().lastIndexOf(".");
		if (iDot != -1 && iDot < file.getName().length() - 1) {
			ext = file.getName().substring(iDot + 1);
		}
		if (route) {
			return driveIcon;
		}
		// Archives are checked before directories because isDirectory also returns true for .zip
		// names, so "x.zip" gets the archive icon.
		if (FileNodeCreator.isArchive(file)) {
			return  archiveIcon;
		}
		if (FileNodeCreator.isDirectory(file)) {
			if (expanded) {
				return folderOpenIcon;
			}
			return folderClosedIcon;
		}
		return fileIcon;
	}

	public void setNodeForeground(FileNode directoryNode, Color color) {
		foregrounds.put(directoryNode, color);
	}

	public void setHighlightSelected(boolean highlightSelected) {
		this.highlightSelected = highlightSelected;
	}
}
