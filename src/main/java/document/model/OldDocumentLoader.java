/*
 * Reloads one Document by id. The document is cleared and given the id. For a non-zero id, a
 * DocumentQueryBuilder restricted to that id is run and each returned row is loaded into the same
 * document. Nested tables are loaded even for id 0. On an SQL error the document is cleared again,
 * loadFailed is set and the exception is rethrown.
 */
package document.model;

import common.db.Conn;
import common.db.impl.ResultSet;
import common.db.schema.ObjectSchema;

import java.sql.SQLException;

public class OldDocumentLoader extends BaseDocumentLoader {

    private int id;
    private Document doc;

    public OldDocumentLoader(Document doc, int id, Conn conn) {
        this.doc = doc;
        this.conn = conn;
        this.id = id;
    }

    @Override
    public void load() throws SQLException {

        doc.cleanUp();
        // The id is set before any query, so an id of 0 leaves an empty document with only its
        // nested tables loaded.
        doc.setID(id);

        try {

            if (id != 0) {

                prepareResultSets(doc.getObjectSchema(), id);
                DocumentQueryBuilder b = new DocumentQueryBuilder(
                        doc.getObjectSchema(), doc.getObjectView(), conn, id, minimalLoading);
                b.setAdditionalPaths(additionalPaths);
                b.init();

                ResultSet rs = new ResultSet(b.getSQLSelectBuilder());

                while (rs.next()) {
                    // Writes all fields to the document.
                    loadFields(doc, rs);
                }
            }

            loadTables(doc);

        } catch (SQLException e) {
            loadFailed = true;
            doc.cleanUp();
            throw e;
        }
    }

    @Override
    public ObjectSchema getObjectSchema() {
        return doc.getObjectSchema();
    }

}
