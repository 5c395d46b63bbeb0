/*
 * Country values are id-name pairs with an extra cname string, and id 0 maps to the shared
 * UNDEFINED instance. load reads rows from the countries table ordered by name. from builds a
 * country from a joined select's country and country.name columns. Equality and hash use only id,
 * so two countries with the same id but different names are equal.
 */
package lanbevio.object;

import com.google.common.collect.Lists;

import common.base.IdNameBased;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

public final class Country extends IdNameBased {
   
   /**
    * Shared placeholder with id 0 and an empty name; get returns it for any id 0 instead of a new
    * object.
    */
   public static final Country UNDEFINED = new Country(0, "");
   
   public final String cname;

   /**
    * Sets cname to an empty string; get and from use this form because they never read cname.
    */
   public Country(int id, String name) {
      super(id, name);
      this.cname = "";
   }

   public Country(int id, String name, String cname) {
      super(id, name);
      this.cname = cname;
   }

   public static Country get(int id, String name) {
      if (id == 0) {
         return UNDEFINED;
      }
      return new Country(id, name);
   }

   public static List<Country> load(Conditions conditions, Conn conn) throws SQLException {
      List<Country> countries = Lists.newArrayList();
      SqlSelect select = new SqlSelect("countries", conn);
      select.select("id");
      select.select("name");
      select.select("cname");
      select.addConditions(conditions);
      select.orderBy("name");
      // Each row becomes one Country, and the list keeps the query's name order.
      while (select.next()) {
         countries.add(new Country(select.getInt("id"), select.getString("name"),
            select.getString("cname")));
      }
      return countries;
   }

   /**
    * The select must supply the columns "country" and "country.name"; cname stays empty.
    */
   public static Country from(SqlSelect select) throws SQLException {
      return new Country(select.getInt("country"), select.getString("country.name"));
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      }
      if (!(o instanceof Country)) {
         return false;
      }
      Country r = (Country) o;
      // Only id is compared, so name and cname are ignored; hashCode returns id, which keeps the
      // two consistent.
      return id == r.id;
   }

   @Override
   public int hashCode() {
      return id;
   }
}
