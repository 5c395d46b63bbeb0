/*
 * Caches, in one enum instance, the ids and names of the countries most often counted in traveler
 * orders. The first call to getTopCountries queries the database, and later calls return the same
 * list until reset clears it.
 */
package agent.top;

import com.google.common.collect.Lists;

import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

import common.base.IdName;
import util.Log;

public enum TopAgentOrderCountries {
  SELF;

  private List<IdName> topCountries;

  public List<IdName> getTopCountries(Conn conn) {
    // A SQLException is logged, not thrown. The list is created before the query, so an empty or
    // partial list is cached and returned, never null.
    if (topCountries == null) {
      try {
        fetchTopCountries(conn);
      } catch (SQLException e) {
        Log.write(e);
      }
    }
    return topCountries;
  }

  private void fetchTopCountries(Conn conn) throws SQLException {
    topCountries = Lists.newArrayList();
    SqlSelect sql = new SqlSelect("traveler_order_countries", conn);
    sql.select(Aggregate.COUNT, "country");
    sql.select("country.id");
    sql.select("country.name");
    sql.orderByDesc("country");
    int i = 0;
    // The counter stops the loop after five rows. When a sixth row exists, next() is still called
    // once more before the check ends it.
    while (sql.next() && i++ < 5) {
      topCountries.add(new IdName(sql.getInt("country.id"), sql.getString("country.name")));
    }
    sql.close();
  }

  public void reset() {
    topCountries = null;
  }
}
