/*
 * Writes a Document tree to the database. A new document becomes an INSERT and an existing one an
 * UPDATE of its own id row, and only its updated fields are written. It then recurses into each
 * nested DocumentList, deleting the documents listed as removed, and finally passes the main
 * document's dependent documents to the same save routine. The saving set holds the documents
 * whose save is in progress, so a document reached again while it is still being saved is skipped.
 * remove() deletes by id and then descends through the nested tables.
 */
package document.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.base.util.FileUtils;
import common.db.Conn;
import common.db.SqlUtils;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import util.ValueConverter;
import util.sql.SQLInsertBuilder;
import util.sql.SQLStatementBuilder;
import util.sql.SQLUpdateBuilder;
import util.sql.SqlUpdate;

/**
 * Database writer.
 */
public class DocumentSaver {

    private Document main;
    private Conn conn;
    /**
     * Documents currently being saved. An entry is added on entry to internalSave and removed when
     * that save finishes, which stops re-entry through cycles such as dependent documents.
     */
    private Set<Document> saving = Sets.newHashSet();
    
    public DocumentSaver(Document main, Conn conn) {
        this.main = main;
        this.conn = conn;
    }
    
    public void save() throws SQLException {
        internalSave(main);
    }
    
    private void internalSave(Document document) throws SQLException {
        if (saving.contains(document))
            return;
        saving.add(document);

        ObjectSchema obj = document.getObjectSchema();
        
        List<String> extendedFieldNames = new ArrayList<String>();
        List<Object> extendedFieldValues = new ArrayList<Object>();

        // Initializes object saver.
        SQLStatementBuilder b;
        
        // New documents are inserted. Existing ones are updated with a condition on their own id,
        // so exactly that row is targeted.
        if (document.isNew()) {
            b = new SQLInsertBuilder(conn);
        } else {
            b = new SQLUpdateBuilder(conn);
            ((SQLUpdateBuilder) b).condition("id", document.getId());
        }

        b.setTable(obj.getName());
        
        // "id" is never written as a value: it is matched by the update condition or taken from
        // the table after insert. Each field gets a "?" placeholder, and the two lists keep name
        // and value at the same index, so the i-th value binds to parameter i + 1.
        for (String fieldName : document.getUpdatedFields()) {
            if (!"id".equals(fieldName)) {

                // Collecting field values.
                Object fieldValue = document.getFields().get(fieldName);

                b.set(fieldName, "?");
                extendedFieldNames.add(fieldName);
                extendedFieldValues.add(fieldValue);

                document.getFields().put(fieldName, fieldValue);
            }
        }
        
        // If no field was updated, no statement runs, even for a new document, and saving
        // continues with the nested tables.
        if (extendedFieldValues.size() > 0) {

            // If specified document is new, we writing inserted values to source table,
            // calculate transaction ID and writing to document that the document is saved.

            PreparedStatement ps = conn.prepareStatement(b.getStatement());

            // Writing values to prepared statement.
            List<InputStream> inputStreams = null;

            for (int i = 0; i < extendedFieldValues.size(); i++) {
                // The schema field decides how the raw value is converted before binding.
                FieldSchema field = obj.getFieldByPath(extendedFieldNames.get(i));

                Object value = extendedFieldValues.get(i);

                // Trying to cast string format to required value.
                if (field != null) {

                    // If value is null field will query a null value by field type.
                    if (value == null) {
                        // A null value is replaced by the field's own null value for its type.
                        value = field.getNullValue();
                    } else if (field.getTypeClass() == FieldSchema.TypeClass.CURRENCY && value instanceof String) {
                        // Currency and integer fields accept strings and decode them. A Date bound
                        // to a DATETIME field becomes a Timestamp, unless it already is one. A
                        // Date on any other field becomes a java.sql.Date built from the same
                        // millisecond value.
                        value = ValueConverter.decodeCurrency((String) value);
                    } else if (value instanceof Date) {
                        if (field.getType() == FieldType.DATETIME) {
                            if (!(value instanceof Timestamp)) {
                                value = new Timestamp(((Date) value).getTime());
                            }
                        } else {
                            value = new java.sql.Date(((Date) value).getTime());
                        }
                    } else if (field.getTypeClass() == FieldSchema.TypeClass.INTEGER && value instanceof String) {
                        value = ValueConverter.decodeInt((String) value);
                    }

                    // Binary fields hold a File. An existing file is streamed with its length, and
                    // its stream is kept so it can be closed after execution. A null or missing
                    // file binds SQL NULL.
                    if (field.getType() == FieldType.BINARY) {
                        File file = (File) value;
                        if (file != null && file.exists()) {
                            try {
                                FileInputStream fileInputStream = new FileInputStream(file);
                                ps.setBinaryStream(i + 1, new BufferedInputStream(fileInputStream), (int) file.length());
                                if (inputStreams == null)
                                    inputStreams = Lists.newArrayList();
                                inputStreams.add(fileInputStream);
                            } catch (FileNotFoundException e) {
                                // Wrapped so callers only ever see SQLException from saving.
                                throw new SQLException("Writing file to conn: File not found.", e);
                            }
                        } else {
                            ps.setObject(i + 1, null);
                        }
                    } else {
                        ps.setObject(i + 1, value);
                    }

                }
            }

            int result;
            // The finally block closes every opened file stream whether executeUpdate returns or
            // throws.
            try {
                result = ps.executeUpdate();
            } finally {
                if (inputStreams != null) {
                    for (InputStream inputStream : inputStreams) {
                        FileUtils.closeQuietly(inputStream);
                    }
                }
            }
            
            // For a new row, the id is read back as max(id) of the table. For example, if that
            // query returns 57, the document gets transactional ID 57 and its "id" field is set to
            // 57. A result of 0 is treated as a failed insert.
            if (result > 0) {
                if (document.isNew()) {

                    // Calculating transaction id.
                    int newId = SqlUtils.getInt(conn, "select max(" + conn.quote("id") + ") from " + conn.quote(obj.getName()));

                    if (newId != 0) {
                        document.setTransactionalID(newId);
                        
                        // Update original data
                        document.getFields().put("id", newId);

                    } else {
                        throw new SQLException("Returned max ID is zero.");
                    }
                }
            } else if (document.isNew()) {
                // Zero affected rows is an error only for inserts; an update that matches nothing
                // passes silently.
                throw new SQLException("Updated/inserted zero rows.");
            }
            
            ps.close();
        }
        
        // Save inner documents.
        for (DocumentList tbl : document) {
            for (Document doc : tbl) {


                // Empty sub-documents are skipped. The parent link uses document.getId(), so for a
                // new parent this must run after its id was assigned above.
                if (!doc.isEmpty()) {

                    // Updates linked field of sub-document.
                    doc.setParentID(obj.getName(), document.getId(), conn);
                    
                    internalSave(doc);
                }
            }
            
            // Delete removed documents.
            for (Document doc : tbl.getRemovedDocuments()) {
                // A removed document with id 0 never reached the database, so it is only dropped
                // from the removed list. excludeFromRemoved keeps a later save from deleting it
                // again.
                if (doc.getId() != 0) {
                    internalRemove(doc);
                }
                tbl.excludeFromRemoved(doc);
            }
        }

        // This runs once for every document saved in the tree, each time over the main document's
        // dependents. The saving set skips any dependent whose save is already in progress.
        saveDependent();
        
        // Releasing the document lets a later save() write it again.
        saving.remove(document);
    }    
    
    private void saveDependent() throws SQLException {
        if (main.getDependentDocuments() != null) {
            for (Document doc : main.getDependentDocuments()) {
                internalSave(doc);
            }
        }
    }
    
    public void remove() throws SQLException {
        internalRemove(main);
    }
    
    private void internalRemove(Document document) throws SQLException {
        // A null document or id 0 means no row exists, so there is nothing to delete.
        if (document == null || document.getId() == 0)
            return;
        
        // Initializes object saver.
        SqlUpdate sqlUpdate = new SqlUpdate(document.getName(), conn);
        // Every deletion in the cascade, including nested ones, uses the main document's changelog
        // session.
        sqlUpdate.setChangelogSession(main.getChangelogSession());
        sqlUpdate.condition("id", document.getId());
        
        if (sqlUpdate.delete() == 0) {

        }
        
        // The parent is deleted and marked first. Its nested documents are removed after that,
        // depth-first through each table.
        document.markAsRemoved();
        
        for (DocumentList tbl : document.tables.values()) {

            for (Document doc : tbl) {
                internalRemove(doc);
            }
        }
    }
    
}
