/*
 * Compares a DataSchema with the live database structure, read through JDBC metadata, and produces
 * the DDL needed to catch up. Missing tables get a create table statement plus their indices,
 * missing non-obsolete fields get an add column, and indices whose column set differs are dropped
 * and re-created. The generated statements never drop tables or columns. synchronize calls prepare
 * first, because prepare fills existentTables, the table-to-columns map that every check relies
 * on. Statements run one by one in the dev configuration and as a single batch otherwise.
 */
package db;

import bl.Configuration;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.DatabaseType;
import common.db.SqlUtils;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DatabaseSynchronizer {
    private static final Logger log = Logger.getLogger(DatabaseSynchronizer.class);
    private DataSchema dataSchema;
    private Conn conn;

    /**
     * Maps each table name to its column names and is filled by prepare; a table appears as a key
     * only if it has at least one column.
     */
    Multimap<String, String> existentTables = HashMultimap.create();
    Multimap<String, String> existentIndices = HashMultimap.create();

    /**
     * Column positions in JDBC DatabaseMetaData results: 3 is TABLE_NAME for getTables and
     * getColumns, and 4 is COLUMN_NAME for getColumns.
     */
    private static final int TABLE_NAME = 3;
    private static final int COLUMN_NAME = 4;

    public DatabaseSynchronizer(DataSchema dataSchema, Conn conn) {
        this.dataSchema = dataSchema;
        this.conn = conn;
    }

    private void prepare() throws SQLException {
        Set<String> existentTableNames = Sets.newHashSet();

        // Only the TABLE type is requested, so views take no part in the comparison.
        ResultSet rs0 = conn.getConnection().getMetaData().getTables(getCatalogFilter(), null, null, new String[]{"TABLE"});
        while (rs0.next()) {
            existentTableNames.add(rs0.getString(TABLE_NAME));
        }

        rs0.close();

        ResultSet rs1 = conn.getConnection().getMetaData().getColumns(getCatalogFilter(), null, null, null);
        while (rs1.next()) {
            String tableName = rs1.getString(TABLE_NAME);
            // Columns that getColumns reports for views or other non-table objects are discarded
            // here.
            if (existentTableNames.contains(tableName)) {
                existentTables.put(tableName, rs1.getString(COLUMN_NAME));
            }
        }

        rs1.close();
    }

    private String getCatalogFilter() {
        // On H2 the catalog filter is null, so every catalog is searched; other databases are
        // limited to the configured catalog.
        return conn.conf().type() == DatabaseType.H2 ? null : conn.conf().catalog();
    }

    public void synchronize() throws SQLException {
        prepare();
        List<String> queries = Lists.newArrayList();

        // Each statement is both kept in queries and added to the batch, so either execution path
        // below can use it.
        Statement stmt = conn.createStatement();

        for (ObjectSchema objectSchema : dataSchema.getObjects()) {
            // Non-persistent and obsolete objects get no DDL.
            if (objectSchema.isPersistent() && !objectSchema.isObsolete()) {
                for (String sql : syncObject(objectSchema)) {
                    queries.add(sql);
                    stmt.addBatch(sql);
                }
            }
        }

        if (queries.size() > 0) {
            // Dev mode runs the statements one at a time, so a failure reports the exact SQL; the
            // batch built above is not executed in this branch.
            if (Configuration.dev()) {
                for (String query : queries) {
                    try {
                        stmt.execute(query);
                    } catch (SQLException e) {
                        throw new SQLException(e.getMessage() + ": " + query, e);
                    }
                }
            } else {
                // checkBatchExecution judges the batch from its per-statement results; otherwise
                // all statements are logged and thrown as the exception message.
                conn.executeBeforeSyncBatch();
                if (SqlUtils.checkBatchExecution(stmt.executeBatch())) {
                    log.info("Database structure of '" + conn.conf().catalog() + "' was synchronized.");
                } else {
                    String sql = Joiner.on("\n").join(queries);
                    log.error(sql);
                    throw new SQLException(sql);
                }
            }
        } else {
            log.info("Database structure of '" + conn.conf().catalog() + "' is up to date.");
        }
    }

    public List<String> syncObject(ObjectSchema objectSchema) throws SQLException {
        List<String> queries = Lists.newArrayList();

        // A table counts as existing once prepare has recorded at least one column for it.
        if (existentTables.containsKey(objectSchema.getName())) { // Table exists
            queries.addAll(innerSyncObject(objectSchema));
        } else { // Table does not exist
            // A new table gets its create statement, then the connection-specific indices, then
            // the schema's named indices, so every index follows its table.
            queries.add(conn.getCreateTableSql(objectSchema));
            for (String createIndexQuery : conn.getIndicesCreatingQueriesForNewObject(objectSchema)) {
                queries.add(createIndexQuery);
            }
            for (String indexName : objectSchema.getIndexNames()) {
                queries.add(conn.getCreateIndexSql(indexName, objectSchema));
            }
        }

        return queries;
    }

    private List<String> innerSyncObject(ObjectSchema objectSchema) throws SQLException {
        List<String> queries = Lists.newArrayList();

        queries.addAll(innerSyncFields(objectSchema));
        queries.addAll(innerSyncIndices(objectSchema));

        return queries;
    }

    private List<String> innerSyncIndices(ObjectSchema objectSchema) throws SQLException {
        if (objectSchema.getIndexNames().isEmpty()) {
            return Collections.emptyList();
        }

        List<String> queries = Lists.newArrayList();
        // Index name to column names as the database reports them, keeping insertion order.
        Multimap<String, String> actualIndexToFields = getExistentIndices(objectSchema.getName());

        for (String actualIndexName : objectSchema.getIndexNames()) {
            boolean createIndex = true;
            if (actualIndexToFields.containsKey(actualIndexName)) {
                // The column lists are compared as sets, so order is ignored: existing {a, b}
                // against wanted {b, a} needs nothing, whereas {a, b} against {a, c} gives {b, c},
                // so the index is dropped and re-created.
                Set<String> symmetricDifference =
                        Sets.symmetricDifference(
                                ImmutableSet.copyOf(actualIndexToFields.get(actualIndexName)),
                                (ImmutableSet.copyOf(objectSchema.getIndices().get(actualIndexName)))
                        );

                if (symmetricDifference.isEmpty()) {
                    createIndex = false;
                } else {
                    queries.add(conn.getDropIndexSql(actualIndexName, objectSchema));
                }
            }

            if (createIndex) {
                queries.add(conn.getCreateIndexSql(actualIndexName, objectSchema));
            }
        }

        return queries;
    }

    private List<String> innerSyncFields(ObjectSchema objectSchema) throws SQLException {
        List<String> queries = Lists.newArrayList();

        for (FieldSchema fieldSchema : objectSchema.getFields()) {
            if (fieldSchema.isObsolete()) {
                continue;
            }
            String tableName = fieldSchema.getObjectSchema().getName();
            String columnName = fieldSchema.getName();

            // containsEntry checks table and column together. A missing column gets an alter
            // table, and a reference field also gets an index when the connection returns a
            // non-empty statement.
            if (!existentTables.containsEntry(tableName, columnName)) { // Field or Table does not exist
                queries.add(syncField(fieldSchema));

                if (fieldSchema.isReference()) {
                    String addIndexQuery = conn.getCreateIndexOnTableColumnQuery(tableName, columnName);
                    if (!"".equals(addIndexQuery)) {
                        queries.add(addIndexQuery);
                    }
                }
            }
        }

        return queries;
    }

    private Multimap<String, String> getExistentIndices(String tableName) throws SQLException {
        Multimap<String, String> indices = LinkedHashMultimap.create();

        // Columns 6 and 9 of getIndexInfo are INDEX_NAME and COLUMN_NAME. The unique flag set to
        // false lists non-unique indices as well, and approximate set to false requests accurate
        // results.
        ResultSet indexInfoRs = conn.getConnection().getMetaData().getIndexInfo(getCatalogFilter(), null, tableName, false, false);
        while (indexInfoRs.next()) {
            indices.put(indexInfoRs.getString(6), indexInfoRs.getString(9));
        }
        SqlUtils.closeQuietly(indexInfoRs);

        return indices;
    }


    protected String syncField(FieldSchema fieldSchema) throws SQLException {
        // For field c of table t this yields alter table, the quoted t, add, the quoted c and the
        // SQL type, followed by the field's default clause.
        String query = " alter table " + conn.quote(fieldSchema.getObjectSchema().getName())
                + " add " + conn.quote(fieldSchema.getName()) + " "
                + conn.getSqlType(fieldSchema);

        query += fieldSchema.getSqlDefault();

        return query;
    }
}
