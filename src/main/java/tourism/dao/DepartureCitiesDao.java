/*
 * Manages the departure_cities table, which lists city ids, and reads it back as locations with
 * their countries. Both loaders join through the city and country references and sort by city
 * name. loadBase also reads guids and the country code into the base.model types. add and remove
 * change which cities are listed.
 */
package tourism.dao;

import com.google.common.collect.ImmutableSet;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import tourism.model.Country;
import tourism.model.Location;

import util.sql.SqlUpdate;

public class DepartureCitiesDao {

    /**
     * Holds the listed cities plus the city chosen by the caller, which may lie outside that list.
     */
    public static class DepartureCities {
        public final List<Location> cities;
        public final Optional<Location> selected;

        public DepartureCities(List<Location> cities, Optional<Location> selected) {
            this.cities = cities;
            this.selected = selected;
        }
    }


    /**
     * Looks for selectedCityId in the loaded list first and queries LocationDao only if it is
     * absent; id 0 yields an empty selection. Example: id 15, which is not a departure city, still
     * comes back as selected when LocationDao finds it.
     */
    public static DepartureCities load(int selectedCityId, Conn conn) throws SQLException {
        List<Location> cities = load(conn);
        Optional<Location> selectedCity = cities.stream().filter(it -> it.id == selectedCityId).findFirst();
        if (!selectedCity.isPresent() && selectedCityId != 0) {
            selectedCity = new LocationDao().load(selectedCityId, conn);
        }
        return new DepartureCities(cities, selectedCity);
    }

    public static List<Location> load(Conn conn) throws SQLException {
        SqlSelect sql = new SqlSelect("departure_cities", conn);
        sql.select("city");
        sql.select("city.name");
        sql.select("city.country");
        sql.select("city.country.name");
        sql.orderBy("city.name");
        return sql.fetch(row -> {
            // Only the id and name are filled on the country here.
            Country country = new Country(
                row.getInt("city.country"),
                row.getString("city.country.name")
            );
            return new Location(
                row.getInt("city"),
                row.getString("city.name"),
                country
            );
        });
    }

    public static List<base.model.Location> loadBase(Conn conn) throws SQLException {
        SqlSelect sql = new SqlSelect("departure_cities", conn);
        sql.select("city");
        sql.select("city.guid");
        sql.select("city.name");
        sql.select("city.country");
        sql.select("city.country.guid");
        sql.select("city.country.name");
        sql.select("city.country.code");
        sql.orderBy("city.name");
        return sql.fetch(row -> {
            base.model.Country country = new base.model.Country(
                row.getInt("city.country"),
                row.getGuid("city.country.guid"),
                row.getString("city.country.name"),
                row.getString("city.country.code")
            );
            return new base.model.Location(
                row.getInt("city"),
                row.getGuid("city.guid"),
                row.getString("city.name"),
                country
            );
        });
    }

    /**
     * Deletes every departure_cities row for this city's id.
     */
    public static void remove(Location city, Conn conn) throws SQLException {
        SqlUpdate sql = new SqlUpdate("departure_cities", conn);
        sql.condition("city", city.id);
        sql.delete();
    }

    /**
     * Inserts only ids not yet stored, in one batch, and runs no insert when nothing is new.
     * Example: stored {1, 2} with input [2, 3] inserts just 3. The check compares against stored
     * rows only, not between input entries.
     */
    public static void add(List<Integer> cityIds, Conn conn) throws SQLException {
        SqlSelect sql = new SqlSelect("departure_cities", conn);
        sql.select("city");
        ImmutableSet<Integer> currentCities = ImmutableSet.copyOf(sql.getIntList("city"));
        List<Integer> newCities = cityIds.stream().filter(it -> !currentCities.contains(it)).collect(Collectors.toList());
        if (newCities.size() > 0) {
            SqlUpdate updateSql = new SqlUpdate("departure_cities", conn);
            newCities.forEach(cityId -> {
                // Each set followed by addBatch queues one row, and insert sends them all.
                updateSql.set("city", cityId.intValue());
                updateSql.addBatch();
            });
            updateSql.insert();
        }
    }
}
