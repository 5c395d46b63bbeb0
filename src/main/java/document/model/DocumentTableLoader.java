/*
 * Loads the rows of a DocumentList's object from the database and appends one Document per row. A
 * DocumentQueryBuilder is configured from the loader's settings, with the id collection as root
 * IDs plus filters, distinct and table loading. It is run, and each row's fields and nested tables
 * are loaded into a fresh document. On an SQL error the list is emptied and the error is rethrown.
 */
package document.model;

import common.db.Conn;
import common.db.impl.ResultSet;
import common.db.schema.ObjectSchema;

import config.Schema;

import java.sql.SQLException;
import java.util.Collection;

import util.Log;

/**
 * Loads documents of a table by IDs or filters.
 */
public class DocumentTableLoader extends BaseDocumentLoader {

    private DocumentList table;
    private Collection<Integer> ids;

    public DocumentTableLoader(DocumentList table, Collection<Integer> ids, Conn conn) {
        this.table = table;
        this.ids = ids;
        this.conn = conn;
    }

    @Override
    public void load() throws SQLException {
        // Ensure that ids contain at least one ID or filters are activated.

        if (ids != null && ids.size() != 0 || filters != null) {

            prepareResultSets(table.getObjectSchema(), ids);

            // The view comes from the schema registry. With table loading on, foreign fields
            // visible only in tables are selected too.
            DocumentQueryBuilder b = new DocumentQueryBuilder(table.getObjectSchema(), Schema.view.get(table.getObjectSchema()), conn, ids, minimalLoading);
            b.setAdditionalPaths(additionalPaths);
            b.setFilters(filters);
            b.setUseDistinct(useDistinct);
            b.setTableLoading(true);
            b.init();

            try {
                ResultSet rs = new ResultSet(b.getSQLSelectBuilder());

                // Writes all fields to the document in the list.
                while (rs.next()) {
                    // A reflective instantiation failure is logged and ends the loop, leaving the
                    // documents already added in the table.
                    Document document = documentClass.newInstance();
                    document.setObjectSchema(table.getObjectSchema());

                    loadFields(document, rs);

                    loadTables(document);

                    table.add(document);
                }

            } catch (SQLException e) {
                // Clearing the table discards partial results before the failure is flagged and
                // rethrown.
                loadFailed = true;
                table.clear();
                throw e;
            } catch (IllegalAccessException e) {
                Log.write(e);
            } catch (InstantiationException e) {
                Log.write(e);
            }
        }
    }

    @Override
    public ObjectSchema getObjectSchema() {
        return table.getObjectSchema();
    }

}
