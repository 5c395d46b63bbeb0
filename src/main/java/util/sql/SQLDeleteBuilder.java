/*
 * Builds a DELETE statement for one table from a list of where-conditions, each joined with and
 * after a leading 1=1. Conditions written with bracketed field names become connection identifiers
 * through the inherited ObjectPath only when getStatement runs. With no condition the statement is
 * an empty string, so this builder never produces a delete for a whole table.
 */
package util.sql;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlUtils;
import common.db.impl.ObjectPath;
import common.db.schema.util.PathUtils;

import java.util.Collection;
import java.util.List;

public class SQLDeleteBuilder extends SQLStatementBuilder {

    /**
     * Raw condition templates in the order they were added, still holding their bracketed field
     * tags.
     */
    List<String> conditions = Lists.newArrayList();

    public SQLDeleteBuilder(String table, Conn conn) {
        super(table, conn);
    }

    /** Adds a where clause based on a template.  Paths are not permitted.
     */
    public void condition(String template) {
        analyzeCondition(template);
        conditions.add(template);
    }

    /**
     * Throws a RuntimeException for any multi-node path found in the template before it is stored,
     * so only plain fields of this table can appear.
     */
    private void analyzeCondition(String template) {
        List<String> paths = ObjectPath.extractPathsFromTemplate(template);
        for (String path : paths) {
            if (!PathUtils.isSingleNode(path)) {
                throw new RuntimeException("Path expressions can't be used in SQLDeleteBuilder.");
            }
        }
    }

    public void condition(String field, String value) {
        // A value of exactly ? is kept as a placeholder for a prepared statement; any other value
        // is quoted.
        conditions.add("[" + field + "] = " + ("?".equals(value) ? value : SqlUtils.quoteString(value)));
    }

    public void condition(String field, int value) {
        conditions.add("[" + field + "] = " + value);
    }

    /**
     * An empty collection adds 1 = 2, which matches no row, instead of an empty in-list; ids 4 and
     * 7 give [field] in (4, 7).
     */
    public void condition(String field, Collection<Integer> ids) {
        if (ids.isEmpty()) {
            conditions.add("1 = 2");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(field).append("] in (");
            boolean first = true;
            for (int id : ids) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(id);
                first = false;
            }
            sb.append(")");
            conditions.add(sb.toString());
        }
    }

    /**
     * Clears the conditions as well as the inherited fields, values and path state.
     */
    public void reset() {
        super.reset();
        conditions.clear();
    }

    public String getStatement() {

        StringBuilder sb = new StringBuilder();

        if (conditions.size() > 0) {
            sb.append("delete from ").append(conn.quote(table)).append(" where 1=1");

            for (String template : conditions) {
                sb.append("\n and ");
                sb.append(objectPath.replaceTagsWithIdentifiers(template, conn));
            }

        }


        if (sb.toString().endsWith("where 1=1")) {
            return "";
        } else {
            return sb.toString();
        }
    }
}
