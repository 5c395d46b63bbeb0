/*
 * Stores and reads locations, each tied to a country. insert first resolves the country through
 * CountryDao.syncCountry and then rejects a name already used in that country; update runs the
 * same duplicate check against the edited country's existing id. model builds each Country from
 * only its id and name. insertAll handles a batch: it inserts each new country once by name, then
 * inserts only the locations whose id is 0 and keeps the others as given.
 */
package tourism.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SQLDuplicateException;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tourism.model.Country;
import tourism.model.Location;

import util.sql.SqlUpdate;

public class LocationDao extends Dao.Persisted<Location> {

  /**
   * Looks for another row with the same name in the same country; the own-id exclusion stops a
   * record being updated from counting as its own duplicate, and any match throws
   * SQLDuplicateException.
   */
  private void checkExists(Location location, int countryId, Conn conn) throws SQLException {
    SqlSelect s = new SqlSelect("locations", conn);
    s.select("id");
    s.condition("country", countryId);
    s.condition("name", location.name);
    s.not("id", location.id);
    if (s.notEmpty()) {
      throw new SQLDuplicateException("Город с названием \"" + location.name + "\" уже существует");
    }
  }

  @Override protected int insert(Location value, Conn conn) throws SQLException {
    // The country id has to be known before the duplicate check, because that check is scoped to a
    // country.
    int countryId = CountryDao.syncCountry(value.country, conn);
    checkExists(value, countryId, conn);
    SqlUpdate u = new SqlUpdate("locations", conn);
    u.setNew("name", value.name);
    u.setNew("country", countryId);
    return u.inserted();
  }

  @Override protected void update(Location editor, Location old, Conn conn) throws SQLException {
    checkExists(editor, editor.country.id, conn);
    SqlUpdate u = new SqlUpdate("locations", conn);
    // Only the columns that differ from old are set before the update by old.id.
    u.setIfChanged("name", editor.name, old.name);
    u.setIfChanged("country", editor.country, old.country);
    u.updateWithId(old.id);
  }

  @Override public SqlSelect select(Conn conn) {
    SqlSelect s = new SqlSelect("locations", conn);
    s.select("id");
    s.select("name");
    s.select("country");
    s.select("country.name");
    s.select("country.code");
    s.select("code");
    return s;
  }

  @Override public Location model(SqlSelect s, int row) throws SQLException {
    Country country = new Country(s.getInt("country"), s.getString("country.name"));
    return new Location(s.getInt("id"), s.getString("name"), country);
  }

  public static List<Location> insertAll(List<Location> locations, Conn conn) throws SQLException {
    Map<String, Integer> countryIdsByName = Maps.newHashMap();
    // Collects the countries that have not been stored yet (id 0); several locations may share one
    // such country.
    List<Country> countries = locations.stream()
        .filter(l -> l.country.id == 0)
        .map(l -> l.country)
        .collect(Collectors.toList());
    // Keyed by name so each new country is inserted only once; with two locations in a new country
    // named X, only the last Country object for X is kept, and both locations later get its id.
    Map<String, Country> distinctCountriesByName = Maps.newHashMap();
    for (Country country : countries) {
      distinctCountriesByName.put(country.name, country);
    }
    ImmutableList<Country> distinctCountries = ImmutableList.copyOf(distinctCountriesByName.values());
    // Skips the CountryDao call entirely when the batch has no new countries.
    if (!distinctCountries.isEmpty()) {
      CountryDao.insertAll(distinctCountries, conn).forEach(c -> countryIdsByName.put(c.name, c.id));
    }
    List<Location> result = Lists.newArrayListWithCapacity(locations.size());
    for (Location location : locations) {
      // Locations with a nonzero id are added to the result unchanged, so the result keeps the
      // input order.
      if (location.id == 0) {
        Country country = location.country;
        if (country.id == 0) {
          // Looks up the id assigned above by country name, falling back to 0 if none was recorded
          // for that name.
          country = country.withId(countryIdsByName.getOrDefault(location.country.name, 0));
        }
        SqlUpdate u = new SqlUpdate("locations", conn);
        u.set("name", location.name);
        u.set("country", country.id);
        // The row id returned by inserted becomes the new location's id.
        location = new Location(u.inserted(), location.name, country);
      }
      result.add(location);
    }
    return result;
  }
}
