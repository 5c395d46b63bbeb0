/*
 * Stores CountryName values through a CountryDao. Writes convert with asCountry and reads wrap
 * each loaded Country, so queries, column names and the duplicate-name check are the same as for
 * countries.
 */
package tourism.dao;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;

import tourism.model.CountryName;

public class CountryNameDao extends Dao.Persisted<CountryName> {
    private final CountryDao dao = new CountryDao();

    @Override
    public CountryName model(SqlSelect sql, int prefix) throws SQLException {
        return new CountryName(dao.model(sql, prefix));
    }

    @Override
    public SqlSelect select(Conn conn) {
        return dao.select(conn);
    }

    @Override
    protected int insert(CountryName country, Conn conn) throws SQLException {
        return dao.insert(country.asCountry(), conn);
    }

    @Override
    protected void update(CountryName newCountry, CountryName oldCountry, Conn conn) throws SQLException {
        dao.update(newCountry.asCountry(), oldCountry.asCountry(), conn);
    }
}
