/*
 * A multi-select table listing every document of a full list ("set"). A row is selected when some
 * document in "subset" refers to it through subsetRefField. sync() turns the current selection
 * back into subset entries. add, edit, remove and the popup menu do nothing, so selection is the
 * only change a user can make. init must run first, because load, reload and sync read the fields
 * it assigns.
 */
package document.model;

import core.forms.AbstractForm;

import forms.FormContext;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DocumentSubsetTableFramework extends DocumentTableFramework {

	private DocumentList set;
	private DocumentList subset;
	private String subsetRefField;
	
	public DocumentSubsetTableFramework(AbstractForm form) {
		super(form);
		useMultiSelect();
	}
	
	@Override
	public void add() {
	}

	@Override
	protected void showPopupMenu(Component component, int x, int y) {
	}

	@Override
	public void edit() {
	}

	@Override
	public void remove() {
	}
	
	public void init(DocumentList set, DocumentList subset, String subsetRefField, FormContext formContext) {
		this.set = set;
		this.subset = subset;
		this.subsetRefField = subsetRefField;
		this.formContext = formContext;
		load();
	}

	protected void load() {
		// The table is rebuilt as a fresh list named after set and filled with set's documents.
		// Then every row referenced by any subset document is selected.
		init(new DocumentList(set.getName()), formContext);

		if (set != null) {
			for (Document doc : set) {
				getDocumentTable().add(doc);
			}
		}
		
		List<Document> selection = new ArrayList<Document>();
		
		for (Document subDoc : subset) {
			for (Document doc : getDocumentTable()) {
				if (related(subDoc, doc)) {
					selection.add(doc);
				}
			}
		}
		
		setSelected(selection);
	}
	
	public void reload() {
		deselect();
		load();
	}
	
	private boolean related(Document subDoc, Document doc) {
		// Unsaved rows (id 0) never match. For example, a row with id 12 is related to a subset
		// document whose subsetRefField holds 12.
		return doc.getId() != 0 && doc.getId() == subDoc.getInt(subsetRefField);
	}
	
	/**
	 * Each selected row keeps the first subset entry already pointing to it, or gets a new entry.
	 * Entries left unclaimed are removed. Example: subset refers to {3, 5} and rows {5, 8} are
	 * selected. The entry for 5 is kept, one for 8 is added, and the one for 3 is removed.
	 */
	public void sync() {
		Set<Document> newSubset = new LinkedHashSet<Document>();
		
		boolean existsInSubset = false;
		
		for (Document doc : getSelected()) {
			
			for (Document subDoc : subset) {
				
				existsInSubset = related(subDoc, doc);
				
				if (existsInSubset) {
					newSubset.add(subDoc);
					break;
				}
			}
			
			if (!existsInSubset) {
				newSubset.add(addNewElementToSubset(doc));
			}
		}
		
		Set<Document> removing = new HashSet<Document>();
		
		for (Document subDoc : subset) {
			
			if (!newSubset.contains(subDoc)) {
				removing.add(subDoc);
			}
		}
		
		subset.removeAll(removing);
	}

	private Document addNewElementToSubset(Document doc) {
		Document subDoc = new Document(subset.getObjectSchema());
		// The reference is set to the row's document and marked as changed; the new entry joins
		// subset at once.
		subDoc.setValueAndMark(subsetRefField, doc);
		subset.add(subDoc);
		return subDoc;
	}
	
	
}
