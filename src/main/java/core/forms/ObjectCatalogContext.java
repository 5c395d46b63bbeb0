/*
 * Carries the settings a catalog form opens with: the selection mode, the calling form, the
 * currently selected objects and extra parameters.
 */
package core.forms;

import catalog.SelectionMode;

import common.base.model.IdObj;

import forms.FormContext;
import forms.FormParent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ObjectCatalogContext extends FormContext {
	private final SelectionMode selectionMode;
	private final Optional<FormParent> parent;
	private final List<IdObj> selected;

	/**
	 * Starts with no selection, and Optional.of means a null parent throws NullPointerException.
	 */
	public static ObjectCatalogContext create(FormParent parent, SelectionMode selectionMode) {
		return new ObjectCatalogContext(selectionMode, Optional.of(parent), Collections.emptyList());
	}

	private ObjectCatalogContext(SelectionMode selectionMode, Optional<FormParent> parent, List<IdObj> selected) {
		this.selectionMode = selectionMode;
		this.parent = parent;
		this.selected = selected;
	}

	public SelectionMode getSelectionMode() {
		return selectionMode;
	}

	@Override
	public Object getCaller() {
		// Yields null when no parent is present.
		return parent.orElse(null);
	}

	public ObjectCatalogContext withSelected(List<? extends IdObj> selected) {
		// Returns a new context with the same mode and parent, leaving this one unchanged.
		return new ObjectCatalogContext(selectionMode, parent, (List) selected);
	}

	public List<IdObj> selected() {
		return selected;
	}

	/**
	 * Unlike withSelected, this sets params on this same instance and returns it.
	 */
	public ObjectCatalogContext withParams(Map<String, Object> params) {
		this.params = params;
		return this;
	}
}
