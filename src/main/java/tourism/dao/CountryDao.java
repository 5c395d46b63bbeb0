/*
 * Reads and writes rows of the countries table and maps them to Country objects. The column list
 * from selectCountries feeds both the static loadAll and the Dao select/model hooks. insert and
 * update reject a name already used by another row. syncCountry resolves a country by name before
 * falling back to insert, while insertAll writes directly without the name check.
 */
package tourism.dao;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SQLDuplicateException;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;

import tourism.model.Country;

import util.sql.SqlUpdate;

public class CountryDao extends Dao.Persisted<Country> {
    public static List<Country> loadAll(Conn conn) throws SQLException {
        SqlSelect sql = selectCountries(conn);
        sql.orderBy("name");
        return sql.fetch(CountryDao::modelCountry);
    }

    /**
     * Returns country.id when it is non-zero or the name is empty. Otherwise it returns the id of
     * a row with exactly that name, inserting one when the lookup yields 0. Example: id 0 and a
     * stored name with id 7 returns 7 without writing.
     */
    public static int syncCountry(Country country, Conn conn) throws SQLException {
        int countryId = country.id;
        if (countryId == 0 && !country.name.isEmpty()) {
            SqlSelect sql = new SqlSelect("countries", conn);
            sql.select("id");
            sql.condition("name", country.name);
            countryId = sql.getInt("id");
            if (countryId == 0) {
                // The insert runs the duplicate-name check again before writing.
                countryId = new CountryDao().insert(country, conn);
            }
        }
        return countryId;
    }

    @Override
    public SqlSelect select(Conn conn) {
        return selectCountries(conn);
    }

    private static SqlSelect selectCountries(Conn conn) {
        SqlSelect sql = new SqlSelect("countries", conn);
        sql.select("id");
        sql.select("name");
        sql.select("code");
        sql.select("passport_validity_gap");
        return sql;
    }

    @Override
    public Country model(SqlSelect sql, int prefix) throws SQLException {
        return modelCountry(sql);
    }

    private static Country modelCountry(SqlSelect sql) throws SQLException {
        return new Country(
            sql.getInt("id"),
            sql.getString("name"),
            sql.getString("code"),
            sql.getInt("passport_validity_gap")
        );
    }

    /**
     * Throws SQLDuplicateException when another row has the same name. Excluding country.id lets
     * update keep its own name; on insert the id is 0, so any row with that name counts.
     */
    private void checkExists(Country country, Conn conn) throws SQLException {
        SqlSelect sql = new SqlSelect("countries", conn);
        sql.select("id");
        sql.condition("name", country.name);
        sql.not("id", country.id);
        if (sql.notEmpty()) {
            throw new SQLDuplicateException("Страна с названием '" + country.name + "' уже существует");
        }
    }

    @Override
    public int insert(Country country, Conn conn) throws SQLException {
        checkExists(country, conn);
        SqlUpdate sql = new SqlUpdate("countries", conn);
        sql.setNew("name", country.name);
        sql.setNew("code", country.code);
        sql.setNew("passport_validity_gap", country.passportValidityGap);
        return sql.inserted();
    }

    /**
     * Only columns whose value differs are written, and the row is found by oldCountry.id.
     */
    @Override
    public void update(Country newCountry, Country oldCountry, Conn conn) throws SQLException {
        checkExists(newCountry, conn);
        SqlUpdate sql = new SqlUpdate("countries", conn);
        sql.setIfChanged("name", newCountry.name, oldCountry.name);
        sql.setIfChanged("code", newCountry.code, oldCountry.code);
        sql.setIfChanged("passport_validity_gap", newCountry.passportValidityGap, oldCountry.passportValidityGap);
        sql.updateWithId(oldCountry.id);
    }

    /**
     * Returns a new list in input order. Countries with id 0 are inserted without the
     * duplicate-name check and copied with their new id; the others are passed through unchanged
     * and not written.
     */
    public static List<Country> insertAll(List<Country> countries, Conn conn) throws SQLException {
        List<Country> newCountries = Lists.newArrayListWithCapacity(countries.size());
        for (Country country : countries) {
            if (country.id == 0) {
                SqlUpdate sql = new SqlUpdate("countries", conn);
                sql.set("name", country.name);
                sql.set("code", country.code);
                sql.set("passport_validity_gap", country.passportValidityGap);
                newCountries.add(country.withId(sql.inserted()));
            } else {
                newCountries.add(country);
            }
        }
        return newCountries;
    }
}
