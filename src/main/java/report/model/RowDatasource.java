/*
 * Static helpers that copy the current row of a SqlSelect into a RowDatasource, one value per
 * entry of getColumnsAndAliases(). The WithNext variants advance first and leave the row unchanged
 * when there is no next row. create and transfer copy whatever row the select is on. empty()
 * returns one shared instance, so values set on it are seen by every caller.
 */
package report.model;

import common.db.SqlSelect;

import java.sql.SQLException;

public class RowDatasource extends BasicDatasource {

    private static final RowDatasource EMPTY = new RowDatasource();

    public static RowDatasource createWithNext(SqlSelect select) throws SQLException {
        final RowDatasource row = new RowDatasource();
        if (select.next())
            transfer(select, row);
        return row;
    }

    public static RowDatasource transferWithNext(SqlSelect select, RowDatasource row) throws SQLException {
        if (select.next())
            transfer(select, row);
        return row;
    }

    public static RowDatasource create(SqlSelect select) throws SQLException {
        final RowDatasource row = new RowDatasource();
        transfer(select, row);
        return row;
    }

    public static RowDatasource transfer(SqlSelect select, RowDatasource row) throws SQLException {
        for (String alias : select.getColumnsAndAliases())
            row.setValue(alias, select.getObject(alias));
        return row;
    }

    public static RowDatasource empty() {
        return EMPTY;
    }

}
