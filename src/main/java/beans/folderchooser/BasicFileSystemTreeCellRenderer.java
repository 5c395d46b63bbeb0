/*
 * Draws folder-tree cells: a BasicFileSystemTreeNode becomes a label whose text is the node's name
 * and whose icon is the node's icon. Any other value gets the default tree rendering. If getting
 * the icon throws, the default icon stays and the file's absolute path is printed.
 */
package beans.folderchooser;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BasicFileSystemTreeCellRenderer extends DefaultTreeCellRenderer {
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
      boolean leaf, int row, boolean hasFocus) {
    if (value instanceof BasicFileSystemTreeNode) {
      BasicFileSystemTreeNode node = (BasicFileSystemTreeNode) value;
      JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, node.getName(), sel, expanded, leaf, row, hasFocus);
      try {
        label.setIcon(node.getIcon());
      } catch (Exception ex) {
        System.out.println(node.getFile().getAbsolutePath());
      }
      return label;
    } else {
      return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
  }
}
