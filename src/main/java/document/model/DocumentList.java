/*
 * Holds an ordered list of documents of one object schema, optionally a subtable of a parent
 * schema, and shows them as table rows through the Table base class. Removed documents are kept in
 * a separate list, so save() writes every remaining document and then deletes the removed ones;
 * add and unremove take a document back off that list. Registered listeners are told of inserts,
 * removals and replacements. After loading, loaded() sorts rows by the object view's order-by
 * paths, and updatePaths refreshes path values from the database for unchanged documents.
 */
package document.model;

import beans.tf.Table;

import changelog.ChangelogSession;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.swing.Resources;

import config.Schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

import schema.SchemaUtils;

import util.Log;
import util.Messenger;
import util.sql.OldSQLSelectBuilder;

import view.schema.ObjectView;

public class DocumentList extends Table implements Iterable<Document> {
	/**
	 * clone, copy and realClone read this schema's name, so they need it to be set.
	 */
	ObjectSchema parentObjectSchema;
	protected List<Document> documents;
	/**
	 * Documents taken out by remove; save deletes them from the database.
	 */
	private List<Document> removedDocuments;
	private List<DocumentTableListener> listeners;
	private Logger log;
	private ChangelogSession changelogSession;

	public DocumentList() {
		// The cast picks the ObjectSchema constructor over the String one for the null argument.
		this((ObjectSchema) null);
	}

	public DocumentList(ObjectSchema objectSchema) {
		super(objectSchema);
		this.documents = Lists.newArrayList();
		this.removedDocuments = Lists.newArrayList();
		this.log = Logger.getLogger(DocumentList.class);
	}

	public DocumentList(ObjectSchema objectSchema, ObjectView objectView) {
		this(objectSchema);
		this.objectView = objectView;
	}


	public DocumentList(ObjectSchema objectSchema, ObjectSchema parentObjectSchema) {
		this(objectSchema);
		this.parentObjectSchema = parentObjectSchema;
	}

	public DocumentList(String objectName) {
		this(DataSchema.get(objectName));
	}

	public DocumentList(String objectName, String parentObjectName) {
		this(DataSchema.get(objectName), DataSchema.get(parentObjectName));
	}

	public void init(int id, Conn conn) {
		init(id, conn, null);
	}

	public void init(int id, Conn conn, Map<String, List<String>> additionalPaths) {
		DocumentQueryBuilder builder = new DocumentQueryBuilder(objectSchema, Schema.view.get(objectSchema), conn, (Object) id, false);
		builder.setRoot(parentObjectSchema);
		builder.setAdditionalPaths(additionalPaths);
		Document doc = null;

		try {
			ResultSet rs = null;
			Statement stmt = conn.getConnection().createStatement();
			rs = stmt.executeQuery(builder.getSQL());

			while (rs.next()) {
				doc = new Document(objectSchema);
				this.documents.add(doc);
			}

			if (rs != null) {
				rs.close();
			}

			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			Log.handleException(log, e);
			// SQL failures are logged with the generated SQL and not rethrown, so the list keeps
			// only the documents added before the failure.
			log.error(e.getMessage() + "\n" + builder.getSQL());
		}

		doc = null;
	}

	public void addListener(DocumentTableListener listener) {
		// The listener list is created on first registration; the same listener may be added
		// twice.
		if (this.listeners == null) {
			this.listeners = new ArrayList<DocumentTableListener>();
		}

		this.listeners.add(listener);
	}

	public void removeListener(DocumentTableListener listener) {
		// List.remove drops only the first occurrence of a listener registered more than once.
		if (this.listeners != null && this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	private void fireDocumentTableChanged(DocumentTableChangeEvent event) {
		if (this.listeners != null) {
			for (DocumentTableListener listener : listeners) {
				listener.documentTableChanged(event);
			}
		}
	}

	public DocumentList clone() {
	    // The new list takes the names of this list's schemas but neither its listeners nor its
	    // removed documents.
	    DocumentList out = new DocumentList(getName(), parentObjectSchema.getName());

	    for (Document doc : documents) {
	        out.add(doc.clone());
	    }

	    return out;
	}

	public DocumentList copy() {
        DocumentList out = new DocumentList(getName(), parentObjectSchema.getName());

        for (Document doc : documents) {
            out.add(doc.copy());
        }
        return out;
	}

	@Override
	public int size() {
		return documents.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getDocuments().get(rowIndex).getValueForTable(getFieldName(columnIndex));
	}

	public String getFieldName(int column) {
		return objectView != null ? objectView.getFieldsInTable().get(column).getName() : null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {

	}

	@Override
	public int getID(int rowIndex) {
		// An index at or past the end gives 0 instead of throwing; a negative index still throws.
		return rowIndex < documents.size() ? documents.get(rowIndex).getId() : 0;
	}

	@Override
	public int selectRowsMatchingPattern(Map<Integer, String> patternsOfColumnsF, boolean activeRowSelection) {
		return -1;
	}

	public Document getDocument(int rowIndex) {
		return rowIndex < documents.size() ? documents.get(rowIndex) : null;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public void add(Document doc) {
		this.documents.add(doc);

		// Taking the document off the removed list cancels its deletion on the next save.
		if (removedDocuments.contains(doc)) {
			removedDocuments.remove(doc);
		}

		fireDocumentTableChanged(new DocumentTableChangeEvent(this, DocumentTableChangeType.INSERT));
	}

	public void add(DocumentList documents) {
		addAll(documents.getDocuments());
	}

	public void addAll(Collection<Document> documents) {
	    // Unlike add, this leaves removedDocuments untouched and fires one INSERT event for the
	    // whole batch, even when it is empty.
	    this.documents.addAll(documents);
	    fireDocumentTableChanged(new DocumentTableChangeEvent(this, DocumentTableChangeType.INSERT));
	}

	public void remove(int index) {
		// The document is recorded before removal so save can delete it; an invalid index throws
		// before anything changes.
		this.removedDocuments.add(this.documents.get(index));
		this.documents.remove(index);
		fireDocumentTableChanged(new DocumentTableChangeEvent(this, DocumentTableChangeType.REMOVE));
	}

	public void remove(Document document) {
		// The document is recorded for deletion even when the list does not contain it.
		this.removedDocuments.add(document);
		this.documents.remove(document);
		fireDocumentTableChanged(new DocumentTableChangeEvent(this, DocumentTableChangeType.REMOVE));
	}
	
	public void unremove(Document document) {
		this.removedDocuments.remove(document);
		// The document is appended at the end, and no event is fired.
		this.documents.add(document);
	}

	public void detach(Document document) {
	    // Removes the document without recording it for deletion and without firing an event.
	    documents.remove(document);
	}

	public void detach(Collection<Document> documents) {
	    if (documents.size() > 0) {
	        this.documents.removeAll(documents);
	    }
	}

	public void removeAll(Iterable<Document> documents) {
	    // Each document fires its own REMOVE event; passing getDocuments() itself would change the
	    // list during iteration, so removeAll() passes a copy.
	    for (Document doc : documents) {
	        remove(doc);
	    }
	}

	public boolean isEmpty() {
		return documents.isEmpty();
	}

	public boolean notEmpty() {
		return !isEmpty();
	}

	public List<Document> getRemovedDocuments() {
		// Returns a new list, so callers cannot change the tracked removals; with none pending,
		// the list returned is immutable and empty.
		if (removedDocuments.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<Document> out = Lists.newArrayListWithCapacity(removedDocuments.size());

			for (Document doc : removedDocuments) {
				out.add(doc);
			}

			return out;
		}
	}

	public void remove(Conn conn) throws SQLException{
		// Deletes each current document from the database at once; the removed list is not
		// consulted.
		for (Document document : documents) {
			document.remove(conn);
		}
	}

	/**
	 * Sprawdza, czy lista dokumentów zawiera podany dokument.
	 */
	public boolean containsDocument(Document document) {
	    return documents.contains(document);
	}

	/**
	 * Sprawdza, czy lista zawiera dokument, którego pole {@code field}
	 * równa się wartości {@code value}.
	 */
	public boolean hasDocumentWithFieldValue(String field, int value) {
	    boolean has = false;
	    for (Document doc : documents) {
	        Integer val = Document.extractIntValue(doc.getValue(field));
	        // A value that extractIntValue cannot turn into an Integer never matches.
	        if (val != null && val == value) {
	        	has = true;
	        	break;
	        }
	    }
	    return has;
	}

	public void clear() {
		// Pending removals stay recorded, and no event is fired.
		this.documents.clear();
	}

	public void loadQuietly(Conn conn, Collection<Integer> ids) {
	    try {
	        load(conn, ids);
	    } catch (SQLException e) {
	        // The SQLException is written to the log and swallowed.
	        Log.write(e);
	    }
	}

	public void load(Conn conn, Collection<Integer> ids) throws SQLException {
        new DocumentTableLoader(this, ids, conn).load();
	}

	public void loaded() {
		sort();
	}

	public void sort(Comparator<Document> comparator) {
		Collections.sort(documents, comparator);
	}

	private void sort() {
		// Paths are compared in order and the first non-zero result decides. A null sorts before a
		// non-null, and the descending flag is not applied to nulls. Values that are not
		// Comparable tie and pass to the next path. With order by a, b desc, equal a values and b
		// of 3 versus 5 give compareTo -1, negated to 1, so b=5 comes first.
		if (this.objectView != null && this.objectView.getOrderByPaths().size() > 0) {
			Collections.sort(documents, new Comparator<Document>() {
				@Override
				public int compare(Document o1, Document o2) {
					int result = 0;

					for (String path : objectView.getOrderByPaths()) {
						Object v1 = o1.getPathValue(path);
						Object v2 = o2.getPathValue(path);

						if (v1 == null) {
							if (v2 != null) {
								result = -1;
							}
						} else if (v2 == null) {
							result = 1;
						} else if (v1 instanceof Comparable && v2 instanceof Comparable) {
							result = ((Comparable) v1).compareTo(v2);

							if (objectView.getOrderByDescPaths().contains(path)) {
								result = -1 * result;
							}
						}

						if (result != 0) {
							break;
						}
					}

					return result;
				}
			});
		}
	}

	public List<Integer> getInts(String fieldName) {
		List<Integer> vector = new ArrayList<Integer>(getDocuments().size());

		for (Document doc : getDocuments()) {
			// Gives one entry per document, in list order.
			vector.add(doc.getInt(fieldName));
		}

		return vector;
	}


	public List<Integer> getReferences(String fieldName) {
		FieldSchema field = objectSchema.getField(fieldName);

		if (field != null && field.isReference()) {
			List<Integer> list = Lists.newArrayList();
			// Zero references are kept only when the referenced object's id field is not of type
			// ID; otherwise 0 counts as no reference and is skipped.
			boolean includeZeroes = field.getRefObject(0).getField("id").getType() != FieldType.ID;

			for (Document doc : getDocuments()) {
				int id = doc.getInt(fieldName);

				if (id != 0 || includeZeroes) {
					list.add(id);
				}
			}

			return list;
		} else {
			// An unknown field or a field that is not a reference gives an immutable empty list.
			return Collections.emptyList();
		}
	}

	public Document getDocumentByID(int id) {
		// An id of 0 is never matched; otherwise the first document with that id is returned.
		if (id == 0) return null;

		Document doc = null;

		for (Document d : getDocuments()) {
			if (d.getId() == id) {
				doc = d;
				break;
			}
		}

		return doc;
	}

    public Optional<Document> findDocument(String path, Object value) {
        // A path missing from the schema or a null value gives an empty result; otherwise the
        // first document whose value equals it is returned.
        if (!objectSchema.hasFieldByPath(path) || value == null) {
            return Optional.empty();
        }

        Document doc = null;

        for (Document d : getDocuments()) {
            if (value.equals(d.getValue(path))) {
                doc = d;
                break;
            }
        }

        return Optional.ofNullable(doc);
    }

    @Override
    public Iterator<Document> iterator() {
        return getDocuments().iterator();
    }

	public String getName() {
		return objectSchema.getName();
	}

	public void setParentObjectSchema(ObjectSchema parentObjectSchema) {
		this.parentObjectSchema = parentObjectSchema;
	}

	public boolean saveQuietly(Conn connector) {
        try {
            save(connector);
            return true;
        } catch (SQLException e) {
            // The exception is logged and an error message is shown, and the method then returns
            // false.
            Log.handleException(log, e);
            Messenger.error(Resources.getText("error.save", DocumentList.class));
        }

        return false;
    }

	public void save(Conn conn) throws SQLException {
		for (Document document : this) {
			// When a changelog session is set, it is passed to each document before that document
			// is saved.
			if (changelogSession != null) {
				document.setChangelogSession(changelogSession);
			}
			document.save(conn);
		}

		boolean removeStatus = true;

		// Every removed document is tried even after one fails, and the failures are joined into
		// one flag; the removed list is not cleared here, removedAll does that.
		for (Document document : removedDocuments) {
			removeStatus &= document.removeQuietly(conn);
		}

		if (!removeStatus) {
			throw new SQLException("Error while removing document.");
		}
	}

	public void updatePaths(Conn conn, Map<String, List<String>> additionalPaths) throws SQLException {
		if (conn == null) {
			return;
		}

		List<Integer> ids = Lists.newArrayList();

		for (Document doc : getDocuments()) {
			// A new or modified document refreshes its own extra paths, and only when the map has
			// an entry for this list's name. Unchanged documents are collected by id for one
			// shared query.
			if (doc.isNew() || !doc.updatedFields.isEmpty()) {
				if (additionalPaths != null && additionalPaths.containsKey(getName())) {
					doc.updatePaths(additionalPaths.get(getName()), conn);
				}
			} else {
				ids.add(doc.getId());
			}
		}

		if (ids.isEmpty()) {
			return; // nothing to update
		}

		OldSQLSelectBuilder builder = new OldSQLSelectBuilder(objectSchema, conn);
		// Column 1 is the id, so each row can be matched back to its document; the columns from 2
		// on are copied into that document's paths.
		builder.select("id");

		for (String path : SchemaUtils.getPaths(objectSchema, objectView)) {
			builder.select(path);
		}

		if (additionalPaths != null && additionalPaths.get(getName()) != null) {
			for (String path : additionalPaths.get(getName())) {
				builder.select(path);
			}
		}

		builder.condition("id", ids);

		common.db.impl.ResultSet set = new common.db.impl.ResultSet(builder);

		while (set.next()) {
			Optional<Document> optional = findDocument("id", set.getInt(1));

			if (optional.isPresent()) {
				for (int i = 2; i <= set.getColumnCount(); i++) {
					optional.get().paths.put(set.getPath(i), set.getObject(i));
				}
			}
		}
	}

	public int getIndex(int id) {
		// Linear scan by id that returns -1 when no document matches.
		for (int i = 0; i < size(); i++) {
			if (getDocument(i).getId() == id) {
				return i;
			}
		}

		return -1;
	}

	public void updatePaths(Conn conn, String... paths) throws SQLException {
		Map<String, List<String>> additionalPaths = new HashMap<>();
		// The paths are wrapped in a map keyed by this list's name, the form the other overload
		// reads.
		additionalPaths.put(getName(), Arrays.asList(paths));

		updatePaths(conn, additionalPaths);
	}

	public void excludeFromRemoved(Document document) {
		removedDocuments.remove(document);
	}

	public void removedAll() {
		removedDocuments.clear();
	}

	public Document replace(Document newDocument) {
		Document previous = null;

		for (int i = 0; i < getDocuments().size(); i++) {
			Document document = getDocuments().get(i);

			// The match is by identity against the instance newDocument was cloned from. Only the
			// first match is replaced and returned, otherwise null; the REPLACE event fires even
			// when nothing matched.
			if (document == newDocument.getClonedInstance()) {
				getDocuments().set(i, newDocument);
				previous = document;
				break;
			}
		}

		fireDocumentTableChanged(new DocumentTableChangeEvent(this, DocumentTableChangeType.REPLACE));
		return previous;
	}

	public void removeAll() {
		removeAll(new ArrayList<Document>(getDocuments()));
	}

	public DocumentList realClone() {
		DocumentList documentsCopy = new DocumentList(getName(), parentObjectSchema.getName());

		for (Document doc : documents) {
			documentsCopy.add(doc.realClone());
		}

		return documentsCopy;
	}

	public Document addDocument() {
		// Creates an empty document of this list's schema; adding it fires an INSERT event.
		Document document = new Document(objectSchema);
		add(document);
		return document;
	}

	public void setChangelogSession(ChangelogSession changelogSession) {
		this.changelogSession = changelogSession;
	}

	public ChangelogSession getChangelogSession() {
		return changelogSession;
	}
}
