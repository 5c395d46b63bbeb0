/*
 * Shows a hierarchical catalog as a checkbox tree and stores every user change through a TreeDao
 * inside exec tasks. update loads the node list and setNodes rebuilds the Swing model recursively
 * from each node's children. Inline edits, drag moves, reorders, removals and alphabetical sorting
 * each run one DAO call and touch the Swing model only in the success callback. Subclasses supply
 * the root value, the DAO, the model factories, the id and name copies and every user-facing text.
 * prepareContextMenu enables or hides the menu items each time the menu opens, based on the
 * selection and the access rights for objectName.
 */
package catalog;

import static common.base.dict.Dict.$;
import static common.swing.util.MySwingWorker.exec;

import common.base.HasId;
import common.base.TreeNode;
import common.base.dict.Dict;
import common.base.util.Log;
import common.base.util.Match;
import common.db.Conn;
import common.swing.component.ContextMenuCustomizer;
import common.swing.component.tree.CheckboxTree;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.forms.Form;

import dao.TreeDao;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class CatalogTree<T extends TreeNode<T> & HasId> implements CheckboxTree.MoveHandler<T> {

	/**
	 * The field initializer runs before any subclass constructor body, so an override of root()
	 * must not rely on subclass instance fields.
	 */
	protected CheckboxTree<T> tree = CheckboxTree.create(root());

	/**
	 * Called inside each exec task, so every DAO operation gets its connection when the task runs.
	 */
	protected Supplier<Conn> conn;

	private final TreeDao<T> dao;

	private JMenuItem addRootNodeItem;
	private JMenuItem addSubnodeItem;
	private JMenuItem editNodeItem;
	private JMenuItem removeNodeItem;
	private JMenuItem sortChildrenItem;

	private boolean selectMode;

	public CatalogTree(Supplier<Conn> conn) {
		this.conn = conn;
		// createDao is called during construction as well, so the same rule about subclass fields
		// applies to it.
		this.dao = createDao();
		addRootNodeItem = Swing.menuItem(addFirstLevelLabel(), this::addFirstLevelNode);
		// Does nothing when no path is selected.
		addSubnodeItem = Swing.menuItem(addSubnodeLabel(), () -> tree.selectedPath().ifPresent(this::addSubnode));
		editNodeItem = Swing.menuItem(Form.icons().edit(), $("edit"), this::edit);
		removeNodeItem = Swing.menuItem(Form.icons().trash(), $("remove"), this::remove);
		sortChildrenItem = Swing.menuItem(Form.icons().sortAlphaAsc(), $("orderAlpha"), this::orderNodes);
		ContextMenuCustomizer customizer = tree.contextMenu()
				.item(addRootNodeItem)
				.item(addSubnodeItem)
				.separator()
				.item(editNodeItem)
				.item(removeNodeItem)
				.separator()
				.item(sortChildrenItem)
				.existingItems();
		// Subclasses can add items after the standard ones before end() closes the menu.
		customizeContextMenu(customizer);
		customizer.end();

		tree.beforeContextMenuShow(this::prepareContextMenu);
		// The edited value is cast to T unchecked, and save replaces the node's user object once
		// the store returns an id.
		tree.handleEdited((name, value, node) -> save(name, (T) value, node));
		tree.handleMoved(this);
		// Drag-and-drop and inline editing depend only on the edit right; adding and removing are
		// gated later by prepareContextMenu.
		if (AppCore.accessControl().canEdit(objectName()))
			tree.enableDnd().editable();
	}

	protected void customizeContextMenu(ContextMenuCustomizer customizer) {
	}

	protected abstract T root();

	public abstract String objectName();

	protected abstract <D extends TreeDao<T>> D createDao();

	@SuppressWarnings("unchecked")
	protected <D extends TreeDao<T>> D dao() {
		// The unchecked cast lets subclasses get their concrete DAO type; asking for the wrong
		// type fails with ClassCastException where the result is used.
		return (D) dao;
	}

	public JScrollPane scrollPane() {
		return new JScrollPane(tree);
	}

	public void update() {
		exec(() -> dao().load(conn.get()))
				.onSuccess(this::setNodes)
				.onFailure(this::handleFailure);
	}

	protected void save(String name, T node, DefaultMutableTreeNode treeNode) {
		// The stored copy carries the new name, and withId then attaches the id returned by store,
		// so a freshly added node gets its database id.
		T node2 = withName(name, node);
		exec(() -> dao().store(node2, conn.get()))
				.onSuccess(id -> {
					treeNode.setUserObject(withId(id, node2));
					tree.fireNodeChanged(treeNode);
				});
	}

	@Override
	public void moved(T from, T to) {
		exec(() -> dao().move(from, to, conn.get()))
				.onFailure(this::handleFailure);
	}

	@Override
	public void reordered(List<T> nodes, T parent) {
		exec(() -> dao().reorder(nodes, parent, conn.get()))
				.onFailure(this::handleFailure);
	}

	protected abstract T withId(int id, T node);

	protected abstract T withName(String $name, T node2);

	/**
	 * Edytuj wybrany obiekt lub wyświetl komunikat, jeśli nie jest zaznaczony.
	 */
	public void edit() {
		matchSelectedPath()
				.some(tree::startEditingAtPath)
				.none(() -> Dialogs.message(selectNodeMessage(), tree));
	}

	public Match<T> matchSelected() {
		return Match.match(tree.selected());
	}

	public Match<DefaultMutableTreeNode> matchSelectedNode() {
		return Match.match(tree.selectedNode());
	}

	public Match<TreePath> matchSelectedPath() {
		return Match.match(tree.selectedPath());
	}

	/**
	 * Usuń wybrany obiekt/element drzewa lub wyświetl komunikat, jeśli nie jest
	 * zaznaczony.
	 */
	public void remove() {
		// Only leaves can be removed; a node with children produces a message instead.
		matchSelectedNode()
				.some(node -> {
					if (node.isLeaf()) {
						// For a first-level node the parent value is the root value from root().
						T parent = tree.nodeValue((DefaultMutableTreeNode) node.getParent());
						remove(tree.nodeValue(node),
								parent,
								() -> tree.remove(node));
					} else {
						Dialogs.message(removeChildrenFirstMessage(), tree);
					}
				})
				.none(() -> Dialogs.message(selectNodeMessage(), tree));
	}

	/**
	 * Dodaj podkategorię na najwyższym poziomie: kategorię, rodzaj towaru, cechę itp.
	 */
	public void addFirstLevelNode() {
		// The new node is not persisted here; it is stored through handleEdited and save once the
		// user finishes typing its name.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(createModel());
		TreePath path = tree.addToRoot(node);
		// In select mode the new node is also selected in the checkbox model, so it appears
		// checked.
		if (selectMode)
			tree.getCheckBoxTreeSelectionModel().addSelectionPath(path);
		tree.edit(path);
	}

	/**
	 * Dodaj podelement w wierszu (kategorię, podkategorię, atrybut, rodzaj
	 * towaru, cechę, ...)
	 * w zdefiniowanym obiekcie np. kategorii, jak i zapisz go w bazie danych
	 * po wpisaniu nazwy.
	 *
	 * @param path ścieżka elementu nadrzędnego
	 */
	public void addSubnode(TreePath path) {
		if (hasPaidLicense()) {
			int maxDepth = 5;
			// The path count includes the root, so the parent's depth is the count minus one. For
			// root→A→B→C→D→E, E has count 6 and depth 5, so adding under it is refused. D has
			// depth 4, so its child at depth 5 is allowed.
			if (path.getPathCount() - 1 >= maxDepth) {
				Dialogs.message(Dict.$("msg.limitedTreeDepth", maxDepth), tree);
				return;
			}

			DefaultMutableTreeNode node = new DefaultMutableTreeNode(createChildModel(tree.nodeValue(path)));
			TreePath newPath = tree.add(node, tree.node(path));
			if (selectMode)
				tree.getCheckBoxTreeSelectionModel().addSelectionPath(newPath);
			tree.edit(newPath);
		}
	}

	/**
	 * Odśwież menu kontekstowe:
	 * w zależności od uprawnień oraz zaznaczenia
	 * uaktywnij, bądź wyłącz pozycje menu.
	 */
	protected void prepareContextMenu() {
		boolean selected = tree.selected().isPresent();
		boolean canAdd = AppCore.accessControl().canAdd(objectName());
		boolean canEdit = AppCore.accessControl().canEdit(objectName());
		boolean canRemove = AppCore.accessControl().canRemove(objectName());
		addRootNodeItem.setEnabled(canAdd);
		// A path count of 2 means a first-level node is selected, so the item shows when nothing
		// is selected or a first-level node is.
		addRootNodeItem.setVisible(tree.selectedPath()
				.map(p -> p.getPathCount() == 2)
				.orElse(true));
		addSubnodeItem.setEnabled(selected && canAdd);
		editNodeItem.setEnabled(selected && canEdit);
		removeNodeItem.setEnabled(selected && canRemove);
		// Unlike the other items, sorting is hidden rather than disabled.
		sortChildrenItem.setVisible(selected && canEdit);
	}

	protected abstract T createModel();

	protected abstract T createChildModel(T parent);

	public abstract String addFirstLevelLabel();

	protected abstract String addSubnodeLabel();

	protected abstract String selectNodeMessage();

	protected abstract String removeChildrenFirstMessage();

	protected boolean hasPaidLicense() {
		// When paid, the result is true. When licensed but not paid, a message is shown and the
		// result is false. When not licensed at all, the result is true.
		boolean hasPaid = AppCore.hasPaidLicense();
		if (!hasPaid) {
			if (AppCore.isLicensed())
				showPaidOnlyMessage();
			else
				hasPaid = true;
		}
		return hasPaid;
	}

	protected void showPaidOnlyMessage() {
		Dialogs.message(Dict.getBase().get("message.paidOnly"), tree);
	}

	public void setNodes(List<T> nodes) {
		DefaultMutableTreeNode root = tree.root();
		root.removeAllChildren();
		buildTree(nodes, root);
		tree.model().reload(tree.root());
		// The tree is fully expanded in select mode, or when the total node count including all
		// descendants is under 30.
		if ((this.selectMode || count(nodes) < 30))
			tree.expandAll();
	}

	private int count(Collection<T> nodes) {
		// Counts recursively: three first-level nodes with four children each give 3 + 12 = 15.
		return nodes.size() + nodes.stream().mapToInt(node -> count(node.children())).sum();
	}

	/**
	 * root is the Swing parent that receives one child per value, each built with its own subtree
	 * first.
	 */
	private void buildTree(Collection<T> nodes, DefaultMutableTreeNode root) {
		if (nodes.isEmpty())
			return;

		nodes.stream()
				.map(node -> {
					DefaultMutableTreeNode tn = new DefaultMutableTreeNode(node);
					buildTree(node.children(), tn);
					return tn;
				})
				.forEach(root::add);
	}

	/**
	 * The generic return type lets callers chain selectMode() and keep their subclass type.
	 */
	public <CT extends CatalogTree> CT selectMode() {
		this.selectMode = true;
		tree.selectMode();
		return (CT) this;
	}

	public void setChecked(Collection<T> nodes) {
		tree.setChecked(nodes);
	}

	public List<T> getChecked() {
		return tree.getChecked();
	}

	/**
	 * Spróbuj usunąć wskazany obiekt/element drzewa wraz z jego referencjami
	 * w powiązanych tabelach, jeśli warunki pozwalają na jego usunięcie.
	 * Bądź zapytaj użytkownika o pozwolenie usunięcia wszystkich referencji.
	 *
	 * @param node usuwany element
	 * @param parent element nadrzędny, na który można przenieść referencje
	 * @param onSuccess akcja wykonywana po usunięciu
	 */
	protected void remove(T node, T parent, Runnable onSuccess) {
		// tryRemove returns the number of references. Zero means the node is gone and onSuccess
		// removes it from the tree; otherwise the user must choose.
		exec(() -> dao().tryRemove(node, conn.get()))
				.onSuccess(refCount -> {
					if (refCount > 0) {
						// A parentId of 0 marks a first-level node, which has no real parent to
						// take over references.
						if (node.parentId() == 0)
							askRemove(node, refCount, onSuccess); // allow transfer only for subnodes
						else
							askTransferOrRemove(node, parent, refCount, onSuccess);
					} else {
						onSuccess.run();
					}
				})
				.onFailure(this::handleFailure);
	}

	private void askTransferOrRemove(T node, T parent, int refCount, Runnable onSuccess) {
		int toGoAhead = Dialogs.ask(foundRefsMsg(refCount) + "\n\n" +
						suggestTransferToParent(parent.toString()),
				$("replace"),
				$("remove"),
				$("cancel"), tree);
		// Button index 0 replaces references with the parent, 1 removes them too, and any other
		// answer cancels without change.
		if (toGoAhead == 0)
			exec(() -> dao().removeWithReplacement(node, parent, conn.get()))
					.onSuccess(v -> onSuccess.run())
					.onFailure(this::handleFailure);
		else if (toGoAhead == 1)
			exec(() -> dao().removeWithRefs(node, conn.get()))
					.onSuccess(v -> onSuccess.run())
					.onFailure(this::handleFailure);
	}

	private void askRemove(T node, int refCount, Runnable onSuccess) {
		boolean toGoAhead = Dialogs.ask(foundRefsMsg(refCount) + "\n\n" +
						confirmRemove(),
				$("remove"),
				$("cancel"), tree);
		if (toGoAhead)
			exec(() -> dao().removeWithRefs(node, conn.get()))
					.onSuccess(v -> onSuccess.run())
					.onFailure(this::handleFailure);
	}

	protected void handleFailure(Throwable ex) {
		Log.write(ex);
		// Shows only the exception message; the full exception goes to the log.
		Dialogs.error($("error") + ": " + ex.getMessage(), tree);
	}

	protected abstract String foundRefsMsg(int refCount);

	protected abstract String confirmRemove();

	protected abstract String suggestTransferToParent(String parentName);

	public T nodeValue(TreePath path) {
		return tree.nodeValue(path);
	}

	/**
	 * Sorts the siblings of the selected node, that is the children of its parent. The DAO's
	 * unsort runs first, and only after it succeeds are the Swing children re-added in the order
	 * of the parent's alphaComparator.
	 */
	private void orderNodes() {
		tree.selectedNode()
				.map(node -> (DefaultMutableTreeNode) node.getParent())
				.ifPresent(parentNode -> {
					T parent = tree.nodeValue(parentNode);
					exec(() -> dao().unsort(parent, conn.get()))
							.onSuccess(v -> {
								List<DefaultMutableTreeNode> children = tree.childNodes(parentNode);
								Comparator<? super T> comparator = parent.alphaComparator();
								Comparator<DefaultMutableTreeNode> nodeComparator =
										(a, b) -> comparator.compare(tree.nodeValue(a), tree.nodeValue(b));
								var sorted =
										children.stream()
												.sorted(nodeComparator)
												.collect(Collectors.toList());
								parentNode.removeAllChildren();
								sorted.forEach(parentNode::add);
								var model = (DefaultTreeModel) tree.getModel();
								// The structure change redraws the reordered branch, and
								// nodesChanged with indices 0 to n-1 refreshes every child row.
								model.nodeStructureChanged(parentNode);
								model.nodesChanged(parentNode,
										IntStream.range(0, sorted.size())
												.toArray());
							})
							.onFailure(this::handleFailure);
				});
	}
}
