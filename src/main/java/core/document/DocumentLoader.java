/*
 * Loads documents from the database by id or by a reference column, then fills their subtables
 * recursively. load(Document, int) writes into a document the caller passes and attaches
 * first-level children to its tables. load(ObjectSchema, Collection) builds fresh documents. Both
 * go through the private load, which builds one SqlSelect per schema, and through loadSubLayer,
 * which indexes parents by id and hangs each child on the parent named by its referring column. A
 * DocumentFactory decides whether each row lands in the caller's document or in a new one.
 */
package core.document;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import config.Schema;

import document.model.Document;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import view.schema.ObjectView;

public class DocumentLoader {

	/**
	 * Loaded dates later than this are turned into null.
	 */
	public static final LocalDate MAX_DATE = LocalDate.of(2150, 1, 1);
	private final Conn conn;

	interface DocumentFactory {
		Document getDocument();
	}

	/**
	 * Hands back the caller's document for every row, so the main load fills it in place instead
	 * of creating a new one.
	 */
	private class MainDocumentFactory implements DocumentFactory {

		private final Document document;

		public MainDocumentFactory(Document document) {
			this.document = document;
		}

		@Override
		public Document getDocument() {
			return document;
		}
	}

	/**
	 * Creates a new empty document of the sub schema for each row.
	 */
	private class SimpleDocumentFactory implements DocumentFactory {

		private final ObjectSchema sub;

		public SimpleDocumentFactory(ObjectSchema sub) {
			this.sub = sub;
		}

		@Override
		public Document getDocument() {
			return new Document(sub);
		}
	}

	public DocumentLoader(Conn conn) {
		this.conn = conn;
	}

	/**
	 * To je puna verzija loadera, koja se steka vise razina dolje u podtablice.
	 */
	public void load(Document document, int id) throws SQLException {
		// A zero id is rejected before any query runs.
		Preconditions.checkArgument(id != 0, "ID must not be zero.");

		ObjectSchema objectSchema = document.getObjectSchema();

		document.cleanUp();

		load(objectSchema, "id", Collections.singleton(id), new MainDocumentFactory(document), document.getAdditionalPaths(document.getName()));

		// Children are selected by the column that refers to the parent schema, using the parent
		// id. Deeper levels are filled by loadSubLayer before the children are added to the
		// parent's table named after the sub schema.
		for (ObjectSchema sub : objectSchema.getSubObjects()) {
			String referenceField = sub.getFieldReferring(objectSchema.getName());

			Collection<Document> childDocuments = load(sub, referenceField, Collections.singleton(id), new SimpleDocumentFactory(sub), document.getAdditionalPaths(sub.getName()));

			loadSubLayer(sub, childDocuments);

			document.getTable(sub.getName()).addAll(childDocuments);
		}
	}

	/**
	 * An empty id collection returns an empty list without querying. No additional paths are
	 * requested here.
	 */
	public Collection<Document> load(ObjectSchema objectSchema, Collection<Integer> ids) throws SQLException {
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}

		Collection<Document> documents = load(objectSchema, "id", ids, new SimpleDocumentFactory(objectSchema), null);

		loadSubLayer(objectSchema, documents);

		return documents;
	}

	/**
	 * The recursion ends when a schema has no subobjects or a level returned no documents.
	 */
	private void loadSubLayer(ObjectSchema objectSchema, Collection<Document> documents) throws SQLException {
		Collection<ObjectSchema> subobjects = objectSchema.getSubObjects();

		if (subobjects.isEmpty() || documents.isEmpty()) {
			return;
		}

		// All parent ids of this level go into one condition, so each subobject costs one query
		// per level rather than one per parent.
		Map<Integer, Document> documentById = indexById(documents);
		Set<Integer> ids = documentById.keySet();

		for (ObjectSchema sub : subobjects) {
			String referenceField = sub.getFieldReferring(objectSchema.getName());

			Collection<Document> childDocuments = load(sub, referenceField, ids, new SimpleDocumentFactory(sub), null);

			for (Document child : childDocuments) {
				// The child was selected by referenceField being one of ids, so its value is a key
				// of this index.
				Document parent = documentById.get(child.getInt(referenceField));
				parent.add(child);
			}

			loadSubLayer(sub, childDocuments);
		}
	}

	/**
	 * If two documents share an id, the later one replaces the earlier in the map.
	 */
	private Map<Integer, Document> indexById(Collection<Document> documents) {
		Map<Integer, Document> documentById = Maps.newHashMapWithExpectedSize(documents.size());
		for (Document document : documents) {
			documentById.put(document.getId(), document);
		}
		return documentById;
	}

	/**
	 * Columns come from non-obsolete fields, key paths, the view's required paths and
	 * additionalPaths, where null means none. Rows keep the view's ordering, which is why the
	 * result is a list.
	 */
	private Collection<Document> load(ObjectSchema objectSchema, String idField, Collection<Integer> ids, DocumentFactory documentFactory, Collection<String> additionalPaths) throws SQLException {
		List<Document> result = Lists.newArrayList();

		ObjectView view = Schema.view.get(objectSchema);

		SqlSelect select = new SqlSelect(objectSchema.getName(), conn);

		for (String field : objectSchema.getFieldNamesNoObsolete()) {
			select.select(field);
		}

		select.select(objectSchema.getKeyPaths());

		if (view != null) {
			select.select(view.getRequiredPaths());
		}

		if (additionalPaths != null) {
			select.select(additionalPaths);
		}

		select.condition(idField, ids);

		if (view != null) {
			for (String path : view.getOrderByPaths()) {
				select.orderBy(path);
			}
		}

		while (select.next()) {
			Document document = documentFactory.getDocument();
			// Each row's id is read from the "id" column before the column loop.
			document.setLoadedId(select.getInt("id"));

			// JDBC column indexes start at 1, hence the bounds.
			for (int i = 1; i <= select.getColumnCount(); i++) {
				String path = select.getPath(i);

				FieldSchema fieldSchema = objectSchema.getFieldByPath(path);
				Object value;

				// Clob polja čitaju se kao String
				if (fieldSchema != null && fieldSchema.isClob()) {
					value = select.getString(i);
				} else {
					value = select.getObject(i);
				}

				// Datumi nakon MAX_DATE čitaju se kao null
				if (value instanceof Date && ((Date) value).toLocalDate().isAfter(MAX_DATE)) {
					value = null;
				}

				// Timestamp za DATE polje pretvara se u java.util.Date
				if (value instanceof Timestamp && document.getObjectSchema() != null && fieldSchema != null && fieldSchema.getType() == FieldType.DATE) {
					value = new java.util.Date(((Timestamp) value).getTime());
				}

				// Own single-node fields of this schema go through setTransientValue; joined or
				// multi-node paths go through setPathValue.
				if (PathUtils.isSingleNode(path) && objectSchema.hasField(path)) {
					document.setTransientValue(path, value);
				} else {
					document.setPathValue(path, value);
				}
			}

			result.add(document);
		}

		return result;
	}

}
