/*
 * Lazily loads and caches up to five country id/name pairs from the view_count_countries view,
 * ordered by descending count and skipping one country by name. getTopCountries fills the cache on
 * first use, and reset clears it so that the next call queries again.
 */
package tourism.top;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

import common.base.IdName;
import util.Log;

public enum TopOrderCountries {
    SELF;
    /**
     * Null means not loaded yet. Once a fetch has started, this holds a list even if the query
     * then fails, so no new fetch is tried until reset is called.
     */
    private List<IdName> topCountries;

    /**
     * Returns the cached list, querying through the given connection only while the cache is null.
     * SQL errors are logged rather than thrown.
     */
    public List<IdName> getTopCountries(Conn conn) {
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
        SqlSelect sql = new SqlSelect("view_count_countries", conn);
        sql.select("count");
        sql.select("country");
        sql.select("country.name");
        sql.condition("[country.name] <> 'Россия'");
        sql.orderByDesc("count");
        // The counter stops the loop after five rows: with eight result rows, rows one to five are
        // added and the sixth hits the break.
        for (int i = 0; sql.next(); ) {
            if (i++ < 5) {
                topCountries.add(new IdName(sql.getInt("country"), sql.getString("country.name")));
            } else {
                break;
            }
        }
        sql.close();
    }

    public void reset() {
        topCountries = null;
    }
}
