/*
 * Locations are id-name pairs tied to a Country, with an extra cname, and id 0 yields the shared
 * UNDEFINED instance. load queries the locations table for the given countries. It links each row
 * back to the caller's matching Country object through a map keyed by id. from builds a bare
 * location from a joined select's location columns, with Country.UNDEFINED as its country.
 */
package lanbevio.object;

import com.google.common.collect.Lists;

import common.base.IdNameBased;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Location extends IdNameBased {
   public static final Location UNDEFINED = new Location(0, "");
   public final Country country;
   public final String cname;

   /**
    * Short form used by get and from: the country is Country.UNDEFINED and cname is empty.
    */
   public Location(int id, String name) {
      this(id, name, Country.UNDEFINED, "");
   }

   public Location(int id, String name, Country country, String cname) {
      super(id, name);
      this.country = country;
      this.cname = cname;
   }

   public static Location get(int id, String name) {
      if (id == 0) {
         return UNDEFINED;
      }
      return new Location(id, name);
   }

   public static List<Location> load(Collection<Country> countries, Conditions conditions, Conn conn)
         throws SQLException {
      // An empty country collection returns an empty list without building a query, so the country
      // condition below always has at least one value.
      if (countries.isEmpty()) {
         return Collections.emptyList();
      }
      List<Location> list = Lists.newArrayList();
      SqlSelect select = new SqlSelect("locations", conn);
      select.select("id");
      select.select("name");
      select.select("cname");
      select.select("country");
      select.condition("country", countries);
      select.addConditions(conditions);
      select.orderBy("name");
      // Collectors.toMap throws IllegalStateException on duplicate keys, so the countries passed
      // in must have distinct ids.
      Map<Integer, Country> cMap = countries.stream()
            .collect(Collectors.toMap(c -> c.id, c -> c));
      while (select.next()) {
         // Reuses the caller's Country instance for the row's country id instead of creating a new
         // one, so locations of one country share that object.
         Country country = cMap.get(select.getInt("country"));
         list.add(new Location(select.getInt("id"), select.getString("name"), country,
            select.getString("cname")));
      }
      return list;
   }

   public static Location from(SqlSelect select) throws SQLException {
      return new Location(select.getInt("location"), select.getString("location.name"));
   }
}
