/*
 * Wraps JIDE's CheckBoxTree to hold values of type T in DefaultMutableTreeNodes under a hidden
 * root, which starts with a single "loading" placeholder child. Checkboxes appear only after
 * selectMode(). Checked state lives in the checkbox selection model, separate from the single-row
 * selection read by selected(), editing and the context menu. editable() routes finished edits to
 * an EditHandler. enableDnd() installs a transfer handler whose callbacks restore check marks on
 * moved nodes and report moves to a MoveHandler. The context menu starts with expand and collapse
 * items.
 */
package common.swing.component.tree;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeCellRenderer;

import common.base.HasId;
import common.base.dict.Dict;
import common.swing.component.ContextMenuCustomizer;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import sun.swing.DefaultLookup;

public class CheckboxTree<T> extends CheckBoxTree {
    /**
     * Loaded from a resource next to this class. It serves as the leaf, open and closed icon
     * whenever no provider icon applies.
     */
    private static ImageIcon PIXEL = new ImageIcon(CheckboxTree.class.getResource("resources/pixel.png"));

    public static <T> CheckboxTree<T> create(T t) {
        return new CheckboxTree<>(t);
    }

    /**
     * Both handlers are optional; the callbacks that read them do nothing until handleEdited or
     * handleMoved has been called.
     */
    private Optional<EditHandler<T>> editHandler = Optional.empty();
    private Optional<MoveHandler<T>> moveHandler = Optional.empty();
    private Optional<Runnable> beforeContextMenuShow = Optional.empty();
    protected JPopupMenu contextMenu = new JPopupMenu();

    public CheckboxTree(T userObject) {
        super(new DefaultTreeModel(createRoot(userObject)));
        setRootVisible(false);
        setShowsRootHandles(true);
        // Turns off JIDE's propagation of a check mark between a node and its children.
        setDigIn(false);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Starts without an icon provider; iconProvider() installs a new renderer later.
        initRenderer(Optional.empty());
        initContextMenu();
    }

    /**
     * The transfer handler reads the moveHandler field only when a drop completes, so handleMoved
     * may be called before or after this method.
     */
    public CheckboxTree<T> enableDnd() {
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new TreeTransferHandler(moveHandler()));
        return this;
    }

    private TreeNodeMoveHandler moveHandler() {
        return new TreeNodeMoveHandler() {
            // Values of checked nodes in the dragged subtree. Check marks are kept as TreePaths,
            // so after a drop they are reapplied by value through addChecked.
            private List<T> draggedChecked = Lists.newArrayList();

            @Override public void wasDragged(DefaultMutableTreeNode node) {
                draggedChecked.clear();
                List<DefaultMutableTreeNode> subtree = buildSubtree(node, Lists.newArrayList());
                for (TreePath selectionPath : getCheckBoxTreeSelectionModel().getSelectionPaths()) {
                    for (DefaultMutableTreeNode n : subtree) {
                        // Nodes are compared by identity, so only checked nodes inside the dragged
                        // subtree are recorded.
                        if (selectionPath.getLastPathComponent() == n)
                            draggedChecked.add(nodeValue(n));
                    }
                }
            }

            @Override public void moved(DefaultMutableTreeNode node, TreePath parent) {
                addChecked(draggedChecked);
                moveHandler.ifPresent(h -> h.moved(nodeValue(node), nodeValue(parent)));
            }

            @Override public void reordered(TreePath parent) {
                addChecked(draggedChecked);
                // Read after the drop, so the list holds the parent's children in their new order.
                List<T> children = children(node(parent));
                moveHandler.ifPresent(h -> h.reordered(children, nodeValue(parent)));
            }
        };
    }

    private boolean selectMode;

    public void selectMode() {
        this.selectMode = true;
    }

    private Optional<ContextMenuCustomizer> contextMenuCustomizer = Optional.empty();
    /**
     * Creates the customizer lazily and keeps it until its end() runs. Calls before that return
     * the same instance, and the next call after end() creates a fresh one bound to the same
     * popup.
     */
    public ContextMenuCustomizer contextMenu() {
        return contextMenuCustomizer.orElseGet(() -> {
            ContextMenuCustomizer contextMenuCustomizer = new ContextMenuCustomizer(getContextMenu()) {
                @Override public void end() {
                    super.end();
                    CheckboxTree.this.contextMenuCustomizer = Optional.empty();
                }};
            this.contextMenuCustomizer = Optional.of(contextMenuCustomizer);
            return contextMenuCustomizer;
        });
    }

    public JPopupMenu getContextMenu() {
        return contextMenu;
    }

    protected void initContextMenu() {
        contextMenu.add(Swing.menuItem(Dict.getBase().get("expandAll"), this::expandAll));
        contextMenu.add(Swing.menuItem(Dict.getBase().get("collapseAll"), this::collapseAll));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Right-click first selects the row under the pointer, so selected() and the
                // beforeContextMenuShow hook see the clicked node. A click outside every row
                // passes a null path, which clears the selection, yet the menu is still shown.
                if (SwingUtilities.isRightMouseButton(e)) {
                    int selRow = getRowForLocation(e.getX(), e.getY());
                    TreePath selPath = getPathForLocation(e.getX(), e.getY());
                    setSelectionPath(selPath);
                    if (selRow > -1)
                        setSelectionRow(selRow);
                    beforeContextMenuShow.ifPresent(Runnable::run);
                    Swing.showMenu(contextMenu, e);
                }
            }
        });
    }

    private void initRenderer(Optional<Function<T, Optional<ImageIcon>>> iconProvider) {
        // The cast relies on getCellRenderer returning the renderer built by the
        // createCellRenderer override below. Each call installs a new inner renderer, replacing
        // any earlier icon provider.
        CheckBoxTreeCellRenderer cellRenderer = (CheckBoxTreeCellRenderer) getCellRenderer();
        cellRenderer.setActualTreeRenderer(new MyTreeCellRenderer<>(iconProvider));
    }

    private void initEditor() {
        TreeCellEditor editor = getCellEditor();
        editor.addCellEditorListener(new CellEditorListener() {
            @Override public void editingStopped(ChangeEvent e) {
                // The editor value is used as a String. Empty or null text cancels the edit
                // instead of reaching the EditHandler, which otherwise gets the text, the selected
                // value and the node being edited.
                String text = (String) editor.getCellEditorValue();
                if (Strings.isNullOrEmpty(text))
                    editor.cancelCellEditing();
                else
                    editHandler.ifPresent(h -> selected()
                            .ifPresent(selected -> h.edited(text, selected, node(getEditingPath()))));
            }
            @Override public void editingCanceled(ChangeEvent e) {
                // Removes the selected node when its value is a HasId whose id is 0.
                selectedNode().filter(node -> nodeValue(node) instanceof HasId
                        && ((HasId) nodeValue(node)).getId() == 0)
                        .ifPresent(node -> CheckboxTree.this.remove(node));
            }});
    }

    public DefaultMutableTreeNode root() {
        return (DefaultMutableTreeNode) getModel().getRoot();
    }

    private static <T> DefaultMutableTreeNode createRoot(T rootObject) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootObject);
        // The placeholder value is a String. The renderer skips the icon provider for String
        // values, so the placeholder can be drawn before real T values arrive.
        root.add(new DefaultMutableTreeNode(Dict.getBase().get("loading")));
        return root;
    }

    public boolean isCheckBoxVisible(TreePath path) {
        // Ignores the path, so checkboxes are shown on every row or on none.
        return selectMode;
    }

    public DefaultTreeModel model() {
        return (DefaultTreeModel) getModel();
    }

    public Optional<T> selected() {
        return Optional.ofNullable(this.getSelectionPath()).map(this::nodeValue);
    }

    public Optional<TreePath> selectedPath() {
        return Optional.ofNullable(this.getSelectionPath());
    }

    public Optional<DefaultMutableTreeNode> selectedNode() {
        return selectedPath().map(this::node);
    }

    public DefaultMutableTreeNode node(TreePath path) {
        return (DefaultMutableTreeNode) path.getLastPathComponent();
    }

    public T nodeValue(TreePath path) {
        return nodeValue(node(path));
    }

    public T nodeValue(DefaultMutableTreeNode node) {
        return (T) node.getUserObject();
    }

    public TreePath addToRoot(DefaultMutableTreeNode node) {
        return add(node, root());
    }

    public TreePath add(DefaultMutableTreeNode node, DefaultMutableTreeNode parent) {
        DefaultTreeModel model = model();
        // Appends the node as the parent's last child through the model, which fires the insert
        // event the view needs. The returned root-to-node path can be passed to edit().
        model.insertNodeInto(node, parent, parent.getChildCount());
        return new TreePath(model.getPathToRoot(node));
    }

    public void edit(TreePath path) {
        // Selecting before editing makes selected() report this node when the edit listener fires.
        scrollPathToVisible(path);
        setSelectionPath(path);
        startEditingAtPath(path);
    }

    public void remove(DefaultMutableTreeNode node) {
        model().removeNodeFromParent(node);
    }

    public CheckboxTree<T> editable() {
        setEditable(true);
        // The edit listener exists only after this call, and each further call adds another
        // listener.
        initEditor();
        return this;
    }

    public void handleEdited(EditHandler<T> editHandler) {
        this.editHandler = Optional.of(editHandler);
    }

    public void handleMoved(MoveHandler<T> moveHandler) {
        this.moveHandler = Optional.of(moveHandler);
    }

    public void iconProvider(Function<T, Optional<ImageIcon>> iconProvider) {
        initRenderer(Optional.of(iconProvider));
    }

    public void beforeContextMenuShow(Runnable beforeShow) {
        this.beforeContextMenuShow = Optional.of(beforeShow);
    }

    public void expandAll() {
        expand(0, getRowCount());
    }

    public void collapseAll() {
        // getRowCount() is read on each pass, and collapsing a row hides its descendants. The loop
        // therefore ends after the top-level rows, while deeper nodes keep their own expanded
        // state.
        for (int i = 0; i < getRowCount(); i++) {
            collapseRow(i);
        }
    }

    private void expand(int start, int end) {
        // end stays fixed during the loop, but expanding rows adds rows below them. The method
        // then recurses over the rows that appeared past end. For example, 3 rows that grow to 7
        // lead to a pass over rows 3–6, and passes repeat until one adds no rows.
        for (int i = start; i < end; i++) {
            expandRow(i);
        }
        if (getRowCount() != end)
            expand(end, getRowCount());
    }

    @FunctionalInterface
    public interface EditHandler<T> {
        void edited(String newValue, T selected, DefaultMutableTreeNode node);
    }

    public interface MoveHandler<T> {
        void moved(T moved, T parent);

        /** @param parent node that acts as a parent of reordered and dragged nodes as well, since parent was modified as well */
        void reordered(List<T> siblings, T parent);
    }

    /**
     * Draws direct children of the root in black and deeper nodes in Colors.GRAY_DARKER. It takes
     * icons from the optional provider and marks the row that is the current "drop on" target.
     */
    private static class MyTreeCellRenderer<T> extends DefaultTreeCellRenderer {
        private final Color selectionBackground;
        private final Optional<Function<T, Optional<ImageIcon>>> iconProvider;

        public MyTreeCellRenderer(Optional<Function<T, Optional<ImageIcon>>> iconProvider) {
            this.iconProvider = iconProvider;
            // Read once from the look and feel, then restored on each render after a drop row has
            // used Colors.SELECTION_COLOR.
            selectionBackground = DefaultLookup.getColor(this, this.ui, "Tree.selectionBackground");
            setIcon(PIXEL);
        }

        private void setIcon(ImageIcon icon) {
            setLeafIcon(icon);
            setClosedIcon(icon);
            setOpenIcon(icon);
        }

        @Override public Component getTreeCellRendererComponent(
                final JTree tree, final Object value, final boolean selected,
                final boolean expanded, final boolean isLeaf, final int row,
                final boolean hasFocus)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            // True only for direct children of the hidden root, whose parent is the root and whose
            // grandparent is null.
            boolean firstLevel = node.getParent() != null && node.getParent().getParent() == null;
            iconProvider.ifPresent(provider -> {
                Object userObject = node.getUserObject();
                if (!(userObject instanceof String)) {
                    setIcon(provider.apply((T) userObject).orElse(PIXEL));
                }
            });
            Color textColor = firstLevel ? Color.BLACK : Colors.GRAY_DARKER;
            setTextSelectionColor(textColor);
            setTextNonSelectionColor(textColor);

            boolean isDropLocation = isDropLocation(row, tree);
            // The drop row is rendered as focused, so it gets the focus border.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, row, hasFocus || isDropLocation);
            setBackgroundSelectionColor(isDropLocation ? Colors.SELECTION_COLOR : selectionBackground);
            return this;
        }

        private boolean isDropLocation(int row, JTree tree) {
            JTree.DropLocation dropLocation = tree.getDropLocation();
            // A child index of -1 means the drop lands on the node itself rather than between
            // children.
            return dropLocation != null
                    && dropLocation.getChildIndex() == -1
                    && tree.getRowForPath(dropLocation.getPath()) == row;
        }
    }

    /**
     * Keeps the JIDE wrapper renderer delegating to whatever renderer is set on the tree. When the
     * wrapper itself is set, its inner renderer is cleared so the wrapper does not delegate to
     * itself.
     */
    private class CellRendererPropertyChangeListener implements PropertyChangeListener, Serializable {
        private CheckBoxTreeCellRenderer _checkBoxTreeCellRenderer;

        public CellRendererPropertyChangeListener(CheckBoxTreeCellRenderer checkBoxTreeCellRenderer) {
            _checkBoxTreeCellRenderer = checkBoxTreeCellRenderer;
        }

        @Override public void propertyChange(PropertyChangeEvent evt) {
            TreeCellRenderer newCellRenderer = (TreeCellRenderer) evt.getNewValue();
            if (newCellRenderer != _checkBoxTreeCellRenderer) {
                _checkBoxTreeCellRenderer.setActualTreeRenderer(newCellRenderer);
            } else {
                _checkBoxTreeCellRenderer.setActualTreeRenderer(null);
            }
        }

    }

    @Override protected CheckBoxTreeCellRenderer createCellRenderer(final TreeCellRenderer actualTreeRenderer) {
        CheckBoxTreeCellRenderer checkBoxTreeCellRenderer = new CheckBoxTreeCellRenderer(actualTreeRenderer, getCheckBox()) {
            @Override public boolean isVisible() {
                return false;
            }
        };
        addPropertyChangeListener("cellRenderer", new CellRendererPropertyChangeListener(checkBoxTreeCellRenderer));
        return checkBoxTreeCellRenderer;
    }

    public List<T> children(DefaultMutableTreeNode node) {
        List<T> children = Lists.newArrayList();
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add((T) ((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject());
        }
        return children;
    }

    public List<DefaultMutableTreeNode> childNodes(DefaultMutableTreeNode node) {
        List<DefaultMutableTreeNode> children = Lists.newArrayList();
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add((DefaultMutableTreeNode) node.getChildAt(i));
        }
        return children;
    }

    /**
     * Replaces all check marks, while addChecked adds to the existing ones.
     */
    public void setChecked(Collection<T> checked) {
        List<TreePath> paths = getCheckedPaths(checked);
        getCheckBoxTreeSelectionModel().setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
    }

    public void addChecked(List<T> draggedChecked) {
        List<TreePath> paths = getCheckedPaths(draggedChecked);
        getCheckBoxTreeSelectionModel().addSelectionPaths(paths.toArray(new TreePath[paths.size()]));
    }

    private List<TreePath> getCheckedPaths(Collection<T> checked) {
        List<TreePath> paths = Lists.newArrayList();
        // Only rows currently visible are scanned, so values under collapsed nodes are never
        // matched. Matching uses equals, and a value equal to several rows checks all of them.
        for (int r = 0; r < getRowCount(); r++) {
            TreePath path = getPathForRow(r);
            T value = nodeValue(path);
            for (T val : checked) {
                if (val.equals(value)) {
                    paths.add(path);
                    break;
                }
            }
        }
        return paths;
    }

    public List<T> getChecked() {
        return Stream.of(getCheckBoxTreeSelectionModel().getSelectionPaths())
                .sorted((p1, p2) -> getRowForPath(p1) - getRowForPath(p2))
                .map(this::nodeValue)
                .collect(Collectors.toList());
    }

    private List<DefaultMutableTreeNode> buildSubtree(DefaultMutableTreeNode root, List<DefaultMutableTreeNode> subtree) {
        // Pre-order: each node comes before its descendants, depth first.
        subtree.add(root); // add me
        childNodes(root).forEach(n -> buildSubtree(n, subtree)); // add children
        return subtree;
    }

    /**
     * Call after changing a node's user object in place so the model fires a change event and the
     * row is drawn again.
     */
    public void fireNodeChanged(DefaultMutableTreeNode node) {
        ((DefaultTreeModel) getModel()).nodeChanged(node);
    }

}
