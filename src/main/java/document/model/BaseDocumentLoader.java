/*
 * Loads documents and their nested subtable rows from database queries built from an object
 * schema. prepareResultSets opens one query per sub-object and keeps its result set under the
 * sub-object's name. loadTables then fills a DocumentList for each direct sub-object with the rows
 * whose parent-reference column equals the parent's id, and recurses into each child. Each set is
 * read in one forward pass across all parents, so rows must come grouped by parent in the order
 * the parents are loaded. Subclasses provide load() and the root schema.
 */
package document.model;

import common.base.date.Datetime;
import common.base.util.FileUtils;
import common.db.Conn;
import common.db.impl.ResultSet;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import config.Schema;

import filter.model.OldFilter;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.jtds.jdbc.ClobImpl;

import org.apache.log4j.Logger;

import util.Log;

public abstract class BaseDocumentLoader {
	protected Conn conn;
	/**
	 * Maps an object name to extra paths; every query builder gets them, and loadFields keeps them
	 * as multi-node paths of documents with that name.
	 */
	protected Map<String, List<String>> additionalPaths = null;
	protected Map<String, List<OldFilter>> filters = null;
	protected Logger log = Logger.getLogger(DocumentTableLoader.class);
	/**
	 * Maps a sub-object name to its open result set, which all parents of that sub-object share; a
	 * null value marks a set found unusable, so later parents skip it.
	 */
	protected Map<String, ResultSet> preparedResultSets;
	/**
	 * Names of result sets already read to the end, so later parents get empty subtables and the
	 * cursor is not touched again.
	 */
	protected Set<String> emptyPreparedResultSets;
	protected Map<String, Document> docCache;
	protected Map<String, Map<Integer, Set<Integer>>> externalSubtables;
	protected boolean useDistinct;
	/**
	 * Created by reflection for every subtable row, so it needs an accessible no-argument
	 * constructor.
	 */
	protected Class<? extends Document> documentClass = Document.class;
	protected boolean minimalLoading;
	protected boolean loadFailed;

	public abstract void load() throws SQLException;
	public abstract ObjectSchema getObjectSchema();

	public BaseDocumentLoader() {
		externalSubtables = new HashMap<>();
		docCache = new HashMap<>();
	}

	void prepareResultSets(ObjectSchema schema, Object parent) throws SQLException {
		if (preparedResultSets == null) {
			preparedResultSets = new HashMap<>();
			emptyPreparedResultSets = new HashSet<>();
		}
		prepareSubObject(schema, schema, parent);
	}

	private void prepareSubObject(ObjectSchema schema, ObjectSchema root, Object parent) throws SQLException {
		for (ObjectSchema subObject : schema.getAllSubObjects()) {
			loadResultSet(subObject, root, parent);
		}
	}

	private void loadResultSet(ObjectSchema schema, ObjectSchema root, Object parent) throws SQLException {
		DocumentQueryBuilder builder = new DocumentQueryBuilder(schema, Schema.view.get(schema), conn, parent, minimalLoading);

		builder.setRoot(root);
		builder.setAdditionalPaths(additionalPaths);
		builder.setFilters(filters);
		builder.setUseDistinct(useDistinct);
		builder.init();
		ResultSet set = new ResultSet(builder.getSQLSelectBuilder());
		preparedResultSets.put(schema.getName(), set);
	}

	void loadTables(Document document) throws SQLException {
		for (ObjectSchema schema : document.getObjectSchema().getDirectSubObjects()) {
			DocumentList list = new DocumentList();
			list.setObjectSchema(schema);
			list.setParentObjectSchema(document.getObjectSchema());
			loadSubtable(list, document.getId());
			document.tables.put(schema.getName(), list);
		}
	}

	private void loadSubtable(DocumentList list, int id) throws SQLException {
		list.documents.clear();
		// An id of 0, or no prepared sets, leaves the list empty, but loaded() still runs.
		if (preparedResultSets != null && id != 0) {
			ResultSet set = preparedResultSets.get(list.getName());

			if (set != null) {
				try {
					// Goes on only if the cursor is before, on or after a row and the set is not
					// marked exhausted; otherwise the entry is nulled for later parents.
					if (( set.isBeforeFirst() || set.isAfterLast() || set.getRow() != 0 ) && !emptyPreparedResultSets.contains(list.getName())) {
						boolean more = true;

						while (more && !set.isAfterLast()) {
							if (set.isBeforeFirst()) {
								set.next();
							}

							// A row that belongs to another parent ends this list without
							// advancing, so the cursor waits there for the next parent; with
							// references 5,5,7, parent 5 gets two rows and parent 7 starts on the
							// third.
							if (set.getInt(list.getObjectSchema().getFieldReferring(list.parentObjectSchema.getName())) != id)
								break;

							Document document = documentClass.newInstance();
							document.setObjectSchema(list.getObjectSchema());
							// This recursion loads the child's own subtables from the other
							// sub-objects' sets before this cursor moves on.
							load(document, set);
							list.documents.add(document);
							more = set.next();

							if (!more) {
								emptyPreparedResultSets.add(list.getName());
							}
						}
					} else {
						preparedResultSets.put(list.getName(), null);
					}
				} catch (IllegalAccessException e) {
					Log.handleException(log, e);
				} catch (InstantiationException e) {
					Log.handleException(log, e);
				}
			}
		}
		list.loaded();
	}

	private void load(Document document, ResultSet set) throws SQLException {
		loadFields(document, set);
		loadTables(document);
	}

	protected void loadFields(Document document, ResultSet set) throws SQLException {
		document.fields.clear();
		Set ownPaths = document.getOwnPaths();

		if (additionalPaths != null && additionalPaths.containsKey(document.getName())) {
			ownPaths.addAll(additionalPaths.get(document.getName()));
		}

		for (int i = 1; i <= set.getColumnCount(); i++) {
			String path = set.getPath(i);

			if ("id".equals(path)) {
				document.setLoadedId(set.getInt(i));
			}

			if (PathUtils.isMultiNode(path)) {
				if (ownPaths.contains(path)) {
					document.paths.put(path, set.getObject(i));
				}
			} else {
				if (!document.objectSchema.hasField(path)) {
					continue; // skip columns without a field in the schema
				}
				// A CLOB value is read into a char array sized from the CLOB length and stored as
				// a String; a read error comes back as an SQLException.
				if (set.getObject(i) != null && set.getObject(i) instanceof ClobImpl) {
					Clob clob = set.getClob(i);
					char[] cs = new char[(int) clob.length()];
					Reader reader = null;

					try {
						reader = clob.getCharacterStream();
						reader.read(cs);
					} catch (IOException e) {
						throw new SQLException(e);
					} finally {
						FileUtils.closeQuietly(reader);
					}

					document.fields.put(path, new String(cs));
				} else {
					FieldSchema fieldByPath = document.objectSchema.getFieldByPath(path);

					if (fieldByPath.isReference()) {
						int id = 0;

						if (!set.isNull(i)) {
							id = set.getInt(i);
						}

						document.fields.put(path, id);
					} else if ((set.getObject(i) instanceof Date || set.getObject(i) instanceof Timestamp) && fieldByPath.getType() == FieldType.DATETIME) {
						long millis = (set.getObject(i) instanceof Timestamp) ? set.getTimestamp(i).getTime() : set.getDate(i).getTime();
						document.fields.put(path, new Datetime(millis));
					} else {
						Object object = set.getObject(i);

						// A DATE field read as a Timestamp is narrowed to a plain java.util.Date
						// with the same milliseconds.
						if (fieldByPath.getType() == FieldType.DATE && object instanceof Timestamp) {
							object = new Date(((Timestamp) object).getTime());
						}

						document.fields.put(path, object);
					}
				}
			}
		}

		// Selectors run after all columns are set, so they see the loaded values.
		applySelectors(document);
	}

	private void applySelectors(Document document) {
		if (document.getObjectSchema().hasSelectors()) {
			for (FieldSchema field : document.getObjectSchema().getFields()) {
				if (field.isSelector()) {
					document.applySelector(field.getName());
				}
			}
		}
	}

	public void setAdditionalPaths(Map<String, List<String>> additionalPaths) {
		this.additionalPaths = additionalPaths;
	}

	public void setFilters(Map<String, List<OldFilter>> filters) {
		this.filters = filters;
	}

	public void setDocumentClass(Class<? extends Document> documentClass) {
		this.documentClass = documentClass;
	}
}
