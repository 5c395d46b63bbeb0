/*
 * Turns the current row of a query into a record; n is the row's 1-based position.
 */
package dao;

import common.db.SqlSelect;

import java.sql.SQLException;

@FunctionalInterface
public interface Mapper<T> {
    T model(SqlSelect sql, int n) throws SQLException;
}
