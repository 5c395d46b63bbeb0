/*
 * Lists tree nodes in a combo box, drawn by a TreeListRenderer that indents each node by its
 * depth. After each addAll or appendAll, the dropdown height is capped at 30 rows. selectedNodes
 * flattens the selected node and its whole subtree depth-first, placing each node before its
 * children.
 */
package common.swing.component.combobox;

import com.google.common.collect.Lists;

import common.base.TreeNode;
import common.swing.component.list.ListItemRendererHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class TreeCombobox<E extends TreeNode<E>> extends MyCombobox<E> {

  public TreeCombobox() {
    // The default handler does nothing, so only the indentation and the level-based coloring
    // apply.
    setRenderer(new TreeListRenderer<>(((label, value) -> {})));
  }

  @Override
  public void setItemRendererHandler(ListItemRendererHandler<E> handler) {
    setRenderer(new TreeListRenderer<>(handler));
  }

  @Override
  public TreeCombobox<E> addAll(Collection<E> items) {
    super.addAll(items);
    updateDropdownItemCount();
    return this;
  }

  public TreeCombobox<E> appendAll(Collection<E> items) {
    super.appendAll(items);
    updateDropdownItemCount();
    return this;
  }

  private void updateDropdownItemCount() {
    int itemCount = getModel().getSize();
    // For example, 12 items show 12 rows, while 50 items show 30 rows and scroll.
    setMaximumRowCount(itemCount < 30 ? itemCount : 30);
  }

  public List<E> selectedNodes() {
    Optional<E> selected = selected();
    if (selected.isPresent()) {
      List<E> nodes = Lists.newArrayList();
      walkNodes(selected.get(), nodes);
      return nodes;
    }
    return Collections.emptyList();
  }

  public List<E> selectedNodesExcluding(E node) {
    Optional<E> selected = selected();
    // The check uses identity: the result is empty only when the given node itself is selected,
    // not when one of its descendants is.
    if (selected.isPresent() && selected.get() != node) {
      List<E> nodes = Lists.newArrayList();
      walkNodes(selected.get(), nodes);
      return nodes;
    }
    return Collections.emptyList();
  }

  private void walkNodes(E node, List<E> nodes) {
    nodes.add(node);
    node.children().forEach(n -> walkNodes(n, nodes));
  }
}
