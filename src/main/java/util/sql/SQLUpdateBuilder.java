/*
 * Builds an UPDATE statement for one table from the inherited field/value pairs and a list of
 * where-conditions joined with and. Field names are quoted for the connection and values are
 * inserted as given, with the typed setters preparing value text such as quoted strings or Y/N
 * flags. getStatement returns an empty string unless there are fields, a table and at least one
 * condition, so it never produces an update without a where clause.
 */
package util.sql;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.HasId;
import common.db.Conn;
import common.db.SqlUtils;

import java.util.Collection;
import java.util.List;

public class SQLUpdateBuilder extends SQLStatementBuilder {
    private List<String> conditions = Lists.newArrayList();

    public SQLUpdateBuilder(Conn conn) {
        super(conn);
    }

    public SQLUpdateBuilder(String table, Conn conn) {
        super(table, conn);
    }

    /** Adds anything between the "where" and the "and". */
    public void condition(String condition) {
        conditions.add(condition);
    }

    /**
     * A value of exactly ? stays a prepared-statement placeholder; any other value is quoted as a
     * string literal.
     */
    public void condition(String field, String value) {
        condition(conn.quote(field) + " = " + ("?".equals(value) ? value : SqlUtils.quoteString(value)));
    }

    public void condition(String field, int value) {
        condition(conn.quote(field) + " = " + value);
    }

    /**
     * Uses the row's id as an integer equality condition.
     */
    public void condition(String fieldName, HasId row) {
        condition(fieldName, row.getId());
    }

    /**
     * An empty collection is replaced by a single 0, so the clause compares against 0 instead of
     * forming an empty in-list.
     */
    public void condition(String field, Collection<Integer> ids) {
        if (ids.isEmpty()) {
            ids = ImmutableList.of(0);
        }
        StringBuilder conditionStatementBuilder = new StringBuilder();
        conditionStatementBuilder.append(conn.quote(field));
        conditionStatementBuilder.append("in (");
        Joiner.on(", ").appendTo(conditionStatementBuilder, ids);
        conditionStatementBuilder.append(")");
        condition(conditionStatementBuilder.toString());
    }

    public void reset() {
        super.reset();
        conditions.clear();
    }

    /**
     * Unlike reset, this keeps the fields and values already set, so the same assignments can be
     * reused with new conditions.
     */
    public void clearConditions() {
        conditions.clear();
    }

    @Override
    public String getStatement() {
        StringBuilder sb = new StringBuilder();

        if (fields.size() > 0 && table != null && conditions.size() > 0) {
            sb.append("update ").append(conn.quote(table)).append("\nset\n ");

            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                    sb.append(", \n ");
                }

                sb.append(conn.quote(fields.get(i)))
                  .append(" = ")
                  .append(String.valueOf(values.get(i)));
            }

            sb.append(" \nwhere ");

            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0) {
                    sb.append("\n and ");
                }
                sb.append(conditions.get(i));
            }
        }
        return sb.toString();
    }

    public void setInt(String field, int value) {
        set(field, String.valueOf(value));
    }

    public void setString(String field, String value) {
        set(field, SqlUtils.quoteString(value));
    }

    /**
     * Booleans are stored as the quoted characters Y and N.
     */
    public void setBoolean(String field, boolean value) {
        set(field, value ? "'Y'" : "'N'");
    }

    /**
     * Adds a ? placeholder as the column's value, to be bound later on a prepared statement.
     */
    public void set(String column) {
        set(column, "?");
    }
    
}
