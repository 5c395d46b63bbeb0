/*
 * Base for catalog forms that show a tree of items with IDs; subclasses supply the tree and the
 * add-subnode label. The form stacks an add/edit/remove bar, the tree's scroll pane and a bottom
 * bar whose select controls appear only when the context's selection mode is not None. Selecting
 * writes chosen IDs into the form context, closes the form and fires a catalog-closed event.
 */
package catalog;

import common.base.HasId;
import common.base.TreeNode;
import common.base.dict.Dict;
import common.swing.component.MyButton;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.Form;

import forms.FormClosedEvent;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public abstract class TreeCatalogForm<T extends TreeNode<T> & HasId> extends Form {

	/**
	 * Built in a field initializer, so createCatalogTree runs before subclass fields are
	 * initialized and must not depend on them.
	 */
	protected CatalogTree<T> catTree = createCatalogTree();

	protected SelectionMode selectionMode = SelectionMode.None;

	/**
	 * Kept so add can anchor its drop-down menu to this button.
	 */
	private MyButton addButton;

	protected abstract CatalogTree<T> createCatalogTree();

	@Override
	protected JComponent build() {

		FormBuilder formBuilder = new FormBuilder("fill:100dlu:grow");

		formBuilder.panel(topPanel());
		formBuilder.panel(catTree.scrollPane());
		formBuilder.panel(bottomPanel());

		return formBuilder.getPanel();
	}

	@Override
	protected void init() {
		// bottomPanel and select both read this mode.
		this.selectionMode = formContext.selectionMode();
	}

	protected Component topPanel() {
		return ComponentBar.of(
				addButton = addButton(),
				editButton(),
				FormBuilder.UNRELATED_GAP,
				removeButton(),
				FormBuilder.UNRELATED_GAP,
				FormBuilder.GLUE
		);
	}

	protected ComponentBar bottomPanel() {
		boolean selection = (this.selectionMode != SelectionMode.None);
		return ComponentBar.of(
				FormBuilder.GLUE,
				messenger.getLabel(),
				FormBuilder.GLUE,
				FormBuilder.conditional(selection, messenger.getLabel("select")),
				FormBuilder.conditional(selection, FormBuilder.UNRELATED_GAP),
				FormBuilder.conditional(selection, createSelectButton()),
				createCloseButton()
		);
	}

	private void add() {
		// A selected path of count 2 offers a drop-down to add a first-level node or a subnode; a
		// deeper path adds a subnode directly; no selection adds a first-level node.
		catTree.matchSelectedPath()
				.some(p -> {
					if (p.getPathCount() == 2){
						JMenuItem addSubnodeAction = Swing.menuItem(addSubnodeLabel(catTree.nodeValue(p).toString()), () -> catTree.addSubnode(p));
						// The subnode item is disabled without add permission.
						addSubnodeAction.setEnabled(AppCore.accessControl().canAdd(catTree.objectName()));
						Swing.dropDownMenu(Swing.popupMenu(
								Swing.menuItem(catTree.addFirstLevelLabel(), catTree::addFirstLevelNode),
								addSubnodeAction
						), addButton);
					} else {
						catTree.addSubnode(p);
					}
				})
				.none(catTree::addFirstLevelNode);
	}

	protected abstract String addSubnodeLabel(String nodeValue);

	private MyButton createSelectButton() {
		return Swing.button(Dict.$("select"), this::select );
	}

	private boolean canAdd() {
		return AppCore.accessControl().canAdd(getObjectName());
	}

	private boolean canEdit() {
		return AppCore.accessControl().canEdit(getObjectName());
	}

	protected MyButton addButton() {
		MyButton addButton = buttonDict(icons().add(), "add", this::add);
		addButton.setEnabled(canAdd());
		return addButton;
	}

	protected MyButton editButton() {
		MyButton editButton = buttonDict(icons().edit(), "edit", catTree::edit);
		editButton.setEnabled(canEdit());
		return editButton;
	}

	protected MyButton removeButton() {
		MyButton removeButton = buttonDict(icons().trash(), "remove", catTree::remove);
		removeButton.setEnabled(AppCore.accessControl().canRemove(getObjectName()));
		return removeButton;
	}

	private void select() {
		// Multi mode needs at least one checked item; other modes take the single selected node
		// and also store it as the selected item.
		if (this.selectionMode == SelectionMode.Multi) {
			List<T> selected = catTree.getChecked();
			if (selected.size() > 0) {
				formContext.addSelectedId(selected.stream().map(HasId::getId).collect(Collectors.toList()));
				close();
				fireCatalogTreeFormClosed();
			} else {
				showMessageText(Dict.$("msg.selectItems"), "select");
			}
		} else {
			catTree.matchSelected()
					.some(sel -> {
						formContext.addSelectedId(sel.getId());
						formContext.setSelectedItem(sel);
						// The form is closed before the close event fires.
						close();
						fireCatalogTreeFormClosed();
					})
					.none(() -> {
						showMessageText(Dict.$("msg.selectItem"), "select");
					});
		}
	}

	private void fireCatalogTreeFormClosed() {
		FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(),
				FormMode.CATALOG, 0, null, formContext));
	}

	@Override
	protected void formOpened() {
		// The tree is refreshed each time the form opens.
		catTree.update();
	}

}
