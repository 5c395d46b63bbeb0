/*
 * Renders tree nodes for a list or combo dropdown. Each node is indented by three spaces per
 * level, nodes below level 0 are grayed, and the handler may then adjust the label.
 */
package common.swing.component.combobox;

import com.google.common.base.Strings;

import common.base.TreeNode;
import common.swing.component.list.ListItemRendererHandler;
import common.swing.component.list.renderer.MyListRenderer;
import common.swing.util.Colors;

import javax.swing.JList;

public class TreeListRenderer<E extends TreeNode<E>> extends MyListRenderer<E> {

  public TreeListRenderer(ListItemRendererHandler<E> rendererHandler) {
    super(rendererHandler);
  }

  @Override
  protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    setIcon(null);
    // Index -1 is the combo's closed display, which shows the plain text. Dropdown rows get the
    // indent, so a level-2 node is prefixed with six spaces.
    setText(index == -1 ? toString(value) : prefixedText(value));

    if (value != null) {
      TreeNode node = (TreeNode) value;
      // The handler runs before the gray foreground is set, so for nested nodes the gray overrides
      // any foreground the handler sets.
      itemRendererHandler.accept(this, (E) node);
      if (node.level() > 0) {
        setForeground(Colors.GRAY_DARKER);
      }
    }
  }

  private String prefixedText(Object value) {
    String s = "";
    if (value != null) {
      String prefix = Strings.repeat("   ", ((TreeNode) value).level());
      s = prefix.isEmpty() ? toString(value) : prefix + toString(value);
    }
    return s;
  }

  private String toString(Object value) {
    String s = "";
    if (value != null) {
      s = ((TreeNode) value).toString();
    }
    return s;
  }
}
