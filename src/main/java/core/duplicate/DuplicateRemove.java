/*
 * Removes duplicate rows of one object schema in favour of a chosen replacement row.
 * seekAndDestroy runs a DependencyFinder through the ProgressManager, and done() keeps the
 * ReferenceHolder it returns. With no top references the user is asked and removal runs at once;
 * otherwise removal waits for the "run" action handed to the finder. remove() works in one
 * transaction: it loads the duplicates and the replacement, moves unique subtable rows into the
 * replacement, and repoints or deletes direct references while logging each change to
 * backup_replacement_info. It then saves the replacement and the log and removes the duplicates.
 */
package core.duplicate;

import beans.progress.ProgressManager;

import catalog.CatalogForm;
import catalog.FastCatalogForm;
import catalog.OldCatalogForm;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.Resources;
import common.swing.util.OldResultListener;

import core.dependency.CatalogPreviewForm;
import core.dependency.DependencyFinder;
import core.dependency.ReferenceHolder;
import core.dependency.ReferenceInfo;
import core.forms.AbstractForm;

import document.model.Document;
import document.model.DocumentList;
import document.model.DocumentTableLoader;

import forms.FormClosedEvent;
import forms.FormManager;
import forms.FormMode;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.JButton;

import org.jdesktop.application.Action;

import util.Log;
import util.Messenger;
import common.base.util.StringUtils;
import util.sql.SqlUpdate;

/**
 * Premješta jedinstvene retke podtablica uklonjenih objekata u zamjenski
 * objekt, preusmjerava reference na njega, sprema ga te briše sve duplicirane
 * objekte.
 */
public class DuplicateRemove extends Duplicate implements OldResultListener<ReferenceHolder> {

	private final Conn conn;
	private final ObjectSchema removedObject;
	private final Collection<Integer> removedIds;
	/**
	 * Id of the surviving row; every repointed reference is set to this value.
	 */
	private final int replacingID;
	private Document replacement;
	private DocumentList removedDocuments;
	/**
	 * Gets one backup_replacement_info document per repointed reference or transferred subtable
	 * row, and is saved in the same transaction as the replacement.
	 */
	private DocumentList replacementInfo = new DocumentList("backup_replacement_info");

	/**
	 * Preneseni retci podtablica po uklonjenom dokumentu
	 */
	private Multimap<Document, Document> transferredSubdocuments = ArrayListMultimap.create();

	private final AbstractForm parent;
	private final ProgressManager<ReferenceHolder> pm;
	/**
	 * Set only in done(). showIfNoReferences and makeReplacement read it, so they must run after
	 * the finder has finished.
	 */
	private ReferenceHolder referenceHolder;

	/**
	 * removedIds should not contain replacingID; DuplicateRemovingForm builds the set without it.
	 */
	public DuplicateRemove(String objectName, Collection<Integer> removedIds, int replacingID, AbstractForm parent, Conn conn, ProgressManager<ReferenceHolder> pm) {
		this.removedObject = DataSchema.get(objectName);
		this.removedIds = removedIds;
		this.replacingID = replacingID;
		this.conn = conn;
		this.parent = parent;
		this.pm = pm;
	}

	public void seekAndDestroy() {
		DependencyFinder dependencyFinder = new DependencyFinder(removedObject, removedIds, conn, Resources.getAction("run", this));
		dependencyFinder.setParent(parent);
		dependencyFinder.gatherDirectRefs();

		// The listener is registered before pm.run so that done() receives the finder's result.
		pm.addResultListener(this);
		pm.run(dependencyFinder);
	}

	@Override
	public void done(ReferenceHolder references, Exception exception) {
		if (pm != null) {
			pm.removeResultListener(this);
		}

		if (exception == null) {
			this.referenceHolder = references;
			// The parent form is closed only on success; on failure it stays open under the error
			// message.
			parent.close();
			showIfNoReferences();
		} else {
			Log.write(exception);
			Messenger.error(Resources.getText("error.findingDuplicates", DuplicateRemove.class), parent);
		}
	}

	/**
	 * Ako nema referencija, ponudi izvršavanje, nakon uspješne obrade osvježi
	 * potencijalne otvorene forme s kataloškim pregledima
	 */
	public void showIfNoReferences() {
		// If there are any top references, the user reviews them first and removal is left to the
		// run action.
		if (!referenceHolder.getTopRefs().isEmpty()) {
			return;
		}

		if (!Messenger.askYesNo(Resources.getText("ask.noReferenceFound", DuplicateRemove.class))) {
			return;
		}

		remove();

		updateOpenedCatalogForms();
	}

	@Action
	public void run(ActionEvent e) {
		remove();

		closeCatalogPreviewForm(e);

		updateOpenedCatalogForms();
	}

	private void updateOpenedCatalogForms() {
		String objectName = removedObject.getName();

		for (AbstractForm openedForm : FormManager.self().getOpenedForms()) {
			if (openedForm instanceof FastCatalogForm) {
				FastCatalogForm form = (FastCatalogForm) openedForm;

				if (objectName.equals(form.getObjectName())) {
					form.update();
				}
			} else if (openedForm instanceof CatalogForm) {
				CatalogForm form = (CatalogForm) openedForm;

				if (objectName.equals(form.getObjectName())) {
					form.clearSelection();
					form.update();
				}
			} else if (openedForm instanceof OldCatalogForm) {
				OldCatalogForm form = (OldCatalogForm) openedForm;

				if (objectName.equals(form.getObjectName())) {
					form.getTF().clearSelection();
					form.update();
				}
			}
		}
	}

	private void closeCatalogPreviewForm(ActionEvent e) {
		Object source = e.getSource();
		// Only a JButton source carries the Action needed to find the matching preview form.
		if (source == null || !(source instanceof JButton)) {
			return;
		}

		JButton runButton = (JButton) source;

		javax.swing.Action runAction = runButton.getAction();
		if (runAction == null) {
			return;
		}

		for (AbstractForm form : FormManager.self().getOpenedForms()) {
			// Forms are matched by the identical Action instance, so only the preview whose run
			// action fired this event is closed, and the loop stops there.
			if (form instanceof CatalogPreviewForm && ((CatalogPreviewForm) form).getRunAction() == runAction) {
				form.close();
				FormManager.self.fireFormClosed(new FormClosedEvent("catalog_preview", FormMode.FORM, 0, (Document) null, null));
				return;
			}
		}
	}

	public void remove() {
		try {
			// Order matters. Subtable rows must move into the replacement before it is saved, and
			// references are repointed before the duplicates are removed. Any SQLException rolls
			// back every step, and auto-commit is restored either way.
			conn.begin();

			loadRemovedAndReplacement();

			mergeSubtableRows();

			makeReplacement();

			replacement.save(conn);
			replacementInfo.save(conn);
			removedDocuments.remove(conn);

			conn.commit();
		} catch (SQLException e1) {
			conn.rollback();
			Log.write(e1);
			Messenger.error(Resources.getText("error.removing", DuplicateRemove.class), e1.getMessage(), parent);
		} finally {
			conn.restoreAutoCommit();
		}
	}

	private void loadRemovedAndReplacement() throws SQLException {
		removedDocuments = new DocumentList(removedObject);
		DocumentTableLoader loader = new DocumentTableLoader(removedDocuments, removedIds, conn);
		loader.setDocumentClass(Document.class);
		loader.load();

		replacement = new Document(removedObject);
		replacement.oldLoad(replacingID, conn);
	}

	/**
	 * Premješta jedinstvene retke podtablica uklonjenih dokumenata u zamjenski
	 * dokument.
	 */
	private void mergeSubtableRows() {
		if (!removedObject.hasSubObjects()) {
			return;
		}

		for (Document removedDocument : removedDocuments) {
			for (DocumentList subtable : removedDocument) {
				// Moved rows are collected here and detached after the inner loop, so the subtable
				// is not changed while it is iterated.
				Collection<Document> transferredRows = Lists.newArrayList();

				DocumentList livingSubtable = replacement.getTable(subtable.getName());

				for (Document subdocument : subtable) {
					// A row moves only if no equalsAsTransitional match is already in the
					// replacement's table and that table's schema allows merging. Rows added here
					// are compared with later ones, so identical rows from two duplicates move
					// once.
					if (isUniqueRow(subdocument, livingSubtable) && !livingSubtable.getObjectSchema().isNoMerge()) {
						livingSubtable.add(subdocument);
						transferredRows.add(subdocument);

						// Remembers which removed document each row came from; makeReplacement
						// logs that origin.
						transferredSubdocuments.put(removedDocument, subdocument);
					}
				}

				for (Document transferredRow : transferredRows) {
					subtable.detach(transferredRow);
				}
			}
		}
	}

	private boolean isUniqueRow(Document row, DocumentList livingSubtable) {
		return getReplacement(row, livingSubtable) == null;
	}

	/**
	 * Linear search that returns the first matching row, or null.
	 */
	private Document getReplacement(Document replaced, DocumentList livingSubtable) {
		Document replacement = null;
		for (Document el : livingSubtable) {
			if (replaced.equalsAsTransitional(el)) {
				replacement = el;
				break;
			}
		}
		return replacement;
	}

	/**
	 * Refactor all references to removed document by replacement. Store all
	 * refactored references to replacement info table.
	 */
	private void makeReplacement() throws SQLException {
		Multimap<ObjectSchema, ReferenceInfo> referenceMultimap = referenceHolder.getDirectRefs();

		for (ObjectSchema objectSchema : referenceMultimap.keySet()) {
			// Copied into a list so that removeAll below does not change the holder's multimap.
			Collection<ReferenceInfo> referenceInfos = Lists.newArrayList(referenceMultimap.get(objectSchema));

			if (referenceInfos.isEmpty()) {
				continue;
			}

			// References through the schema's no-merge field are not repointed. Their rows are
			// deleted in one batched delete by id, and no backup info is written for them.
			if (objectSchema.hasNoMergeField()) {
				Collection<ReferenceInfo> referencesWithNoMerge = getReferencesWithNoMergeField(objectSchema, referenceInfos);

				if (referencesWithNoMerge.size() > 0) {
					SqlUpdate update = new SqlUpdate(objectSchema.getName(), conn);
					for (ReferenceInfo reference : referencesWithNoMerge) {
						update.condition("id", reference.id);
						update.addBatch();
					}
					update.delete();
				}

				referenceInfos.removeAll(referencesWithNoMerge);
			}

			if (referenceInfos.size() > 0) {
				// Grouped by field because each SqlUpdate sets one column; for example, three
				// references on field a and one on b give two batches.
				Multimap<String, ReferenceInfo> referenceByField = HashMultimap.create();

				for (ReferenceInfo info : referenceInfos) {
					referenceByField.put(info.field, info);
				}

				for (String field : referenceByField.keySet()) {
					SqlUpdate update = new SqlUpdate(objectSchema.getName(), conn);

					for (ReferenceInfo info : referenceByField.get(field)) {
						update.set(field, replacingID);
						update.condition("id", info.id);
						update.addBatch();

						// info.value is the removed id the row used to point to, so the log
						// records the reference's former target.
						addReplacementInfo(info.value, objectSchema, info.id, info.field);
					}

					update.update();
				}
			}
		}

		// Each transferred subtable row is logged with its removed parent's id and its
		// parent-reference field. Schemas without a parent reference are skipped.
		if (transferredSubdocuments.values().size() > 0) {
			for (Map.Entry<Document, Document> transferred : transferredSubdocuments.entries()) {
				Document parent = transferred.getKey();
				Document child = transferred.getValue();

				FieldSchema refToParentId = child.getObjectSchema().getRefToParent();
				if (refToParentId != null) {
					addReplacementInfo(parent.getId(), child.getObjectSchema(), child.getId(), refToParentId.getName());
				}
			}
		}
	}

	/**
	 * backupDocId is the former referenced id; schema, id and field identify the changed row and
	 * column.
	 */
	private void addReplacementInfo(int backupDocId, ObjectSchema schema, int id, String field) {
		Document replacementInfoDoc = new Document("backup_replacement_info");
		replacementInfoDoc.setValue("backup_object", removedObject.getName());
		replacementInfoDoc.setValue("backup_document", Integer.valueOf(backupDocId));
		replacementInfoDoc.setValue("object", schema.getName());
		replacementInfoDoc.setValue("document", Integer.valueOf(id));
		replacementInfoDoc.setValue("field", field);
		replacementInfo.add(replacementInfoDoc);
	}

	private Collection<ReferenceInfo> getReferencesWithNoMergeField(ObjectSchema objectSchema, Collection<ReferenceInfo> referenceInfos) {
		// Returns an empty list when the schema has no no-merge field name, so nothing is deleted.
		if (!objectSchema.hasNoMergeField() || StringUtils.isEmpty(objectSchema.getNoMergeField())) {
			return Collections.emptyList();
		}

		Collection<ReferenceInfo> noMergeReferences = Lists.newArrayList();

		for (ReferenceInfo info : referenceInfos) {
			if (info.field.equals(objectSchema.getNoMergeField())) {
				noMergeReferences.add(info);
			}
		}

		return noMergeReferences;
	}

}
