/*
 * Reads and stores camps with their country, lists all countries by name, and builds a short
 * program label for a booking. store inserts when the id is 0. Otherwise it reloads the camp and
 * writes only a changed name or country.
 */
package zendatro.dao;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import zendatro.model.Camp;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import tourism.model.Country;

import util.Log;
import util.sql.SqlUpdate;

public class CampDao extends Dao<Camp> {

  public SqlSelect select(Conn c) {
    SqlSelect q = new SqlSelect("camps", c);
    q.select("id");
    q.select("name");
    q.select("country");
    q.select("country.name");
    return q;
  }

  public Camp model(SqlSelect q, int row) throws SQLException {
    return new Camp(
        q.getInt("id"),
        q.getString("name"),
        new Country(q.getInt("country"), q.getString("country.name"))
    );
  }

  /**
   * Returns every country ordered by name, or an empty list if there are none.
   */
  public List<Country> loadCountries(Conn c) throws SQLException {
    List<Country> all = Lists.newArrayList();
    SqlSelect q = new SqlSelect("countries", c);
    q.select("id");
    q.select("name");
    q.orderBy("name");
    while (q.next()) {
      all.add(new Country(q.getInt("id"), q.getString("name")));
    }
    return all;
  }

  /**
   * A camp whose row has been deleted raises a SQLException. The result is the new id or the
   * unchanged one.
   */
  public int store(Camp camp, Conn c) throws SQLException {
    int id = camp.id;
    if (camp.id == 0) {
      SqlUpdate u = new SqlUpdate("camps", c);
      u.set("name", camp.name);
      u.set("country", camp.country);
      id = u.inserted();
    } else {
      Camp e;
      Optional<Camp> eOpt = load(camp.id, c);
      if (eOpt.isPresent()) e = eOpt.get();
      else throw new SQLException("Row deleted since last read");

      SqlUpdate u = new SqlUpdate("camps", c);
      u.setIfChanged("name", camp.name, e.name);
      u.setIfChanged("country", camp.country, e.country);
      u.condition("id", e.id);
      u.update();
    }
    return id;
  }

  /**
   * Gives empty when the booking does not exist or the query fails. A SQLException is logged, not
   * thrown.
   */
  public Optional<String> getBookingInfo(int bookingId, Conn c) {
    SqlSelect q = new SqlSelect("camp_program_bookings", c);
    q.select("program_dates.name");
    q.select("program_dates.camp_program.name");
    q.condition("id", bookingId);
    try {
      if (q.next()) {
        return Optional.of(getCampProgramInfo(q));
      }
    } catch (SQLException e) {
      Log.write(e);
    }
    return Optional.empty();
  }

  /**
   * The query must have selected both name columns. Example: program "Summer" with period "June"
   * gives "Summer, June"; an empty period leaves just "Summer".
   */
  public static String getCampProgramInfo(SqlSelect q) throws SQLException {
    String program = q.getString("program_dates.camp_program.name");
    String period = q.getString("program_dates.name");
    if (!period.isEmpty()) program = program + ", " + period;
    return program;
  }
}
